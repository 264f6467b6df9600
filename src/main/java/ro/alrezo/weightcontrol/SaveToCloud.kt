/*
 * Pushes local state with trimmed cloud credentials to the server through the photo upload path.
 * Only on success is the sent state persisted, with the returned server time as lastSyncAt.
 */
package ro.alrezo.weightcontrol

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun saveToCloud(
    context: Context,
    status: MutableState<String>,
    local: MutableState<AppState>,
    cloudUrl: MutableState<String>,
    cloudEmail: MutableState<String>,
    cloudToken: MutableState<String>,
    store: LocalStore,
    onStateChange: (AppState) -> Unit
) {
    status.value = "Trimit datele..."
    val next = local.value.copy(
        cloudBaseUrl = cloudUrl.value.trim(),
        cloudEmail = cloudEmail.value.trim(),
        cloudToken = cloudToken.value.trim()
    )
    // On failure nothing is persisted, so stored state and credentials remain unchanged.
    CloudPhotoSync.uploadAndPush(context, next)
        .onSuccess { serverTime ->
            persist(store, onStateChange, local, next.copy(lastSyncAt = serverTime, syncStatus = "Sincronizat"), publishCloud = false)
            status.value = "Date și fotografii salvate în cloud."
        }
        .onFailure { status.value = "Salvare cloud eșuată: ${it.message}. Datele locale au rămas intacte." }
}
