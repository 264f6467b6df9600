/*
 * Replaces the local app state with the latest cloud backup. It fetches the backup using the
 * trimmed URL and token, rebuilds an AppState from the response's data object on top of the
 * current local state, restores photos, then persists the result and writes a status message.
 */
package ro.alrezo.weightcontrol

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun restoreCloudBackup(
    cloudUrl: MutableState<String>,
    cloudToken: MutableState<String>,
    cloudEmail: MutableState<String>,
    context: Context,
    local: MutableState<AppState>,
    store: LocalStore,
    onStateChange: (AppState) -> Unit,
    status: MutableState<String>
) {
    // The URL and token are trimmed here and again when stored below, so stray whitespace from the
    // input fields never reaches the request or the saved state.
    CloudApi.latestBackup(cloudUrl.value.trim(), cloudToken.value.trim())
        .onSuccess { response ->
            val json = response.optJSONObject("data")
            // A response with no data object leaves local state untouched and only sets the
            // status.
            if (json == null) {
                status.value = "Backup fără date."
            } else {
                // Keep the current cloud credentials instead of the ones stored in the backup.
                val restored = stateFromJson(json, local.value).copy(
                    profileCompleted = true,
                    cloudBaseUrl = cloudUrl.value.trim(),
                    cloudEmail = cloudEmail.value.trim(),
                    cloudToken = cloudToken.value.trim(),
                    lastSyncAt = System.currentTimeMillis(),
                    syncStatus = "Backup restaurat",
                )
                // The photo step runs on the already rebuilt state, and its result, not restored,
                // is what gets saved.
                val restoredWithImages = CloudPhotoSync.restorePhotos(context, restored)
                persist(store, onStateChange, local, restoredWithImages, publishCloud = false)
                status.value = "Ultimul backup cloud, inclusiv fotografiile, a fost restaurat."
            }
        }
        .onFailure { status.value = "Restore cloud eșuat: ${it.message}" }
}
