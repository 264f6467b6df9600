/*
 * Backs up a copy of the app state that carries the URL and token from the fields, untrimmed.
 * Local state is never modified, and only the status text reports the outcome.
 */
package ro.alrezo.weightcontrol

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun backupToCloud(
    context: Context,
    status: MutableState<String>,
    local: MutableState<AppState>,
    cloudUrl: MutableState<String>,
    cloudToken: MutableState<String>
) {
    CloudPhotoSync.backupWithPhotos(context, local.value.copy(cloudBaseUrl = cloudUrl.value, cloudToken = cloudToken.value))
        .onSuccess { status.value = "Backup cloud salvat, inclusiv fotografiile." }
        .onFailure { status.value = "Backup cloud eșuat: ${it.message}" }
}
