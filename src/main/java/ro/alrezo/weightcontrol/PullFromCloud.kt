/*
 * Downloads cloud data changed since the last sync. The remote copy is applied only when it is at
 * least as new as the local one. The chosen state is persisted with trimmed credentials and a new
 * sync time.
 */
package ro.alrezo.weightcontrol

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun pullFromCloud(
    context: Context,
    status: MutableState<String>,
    local: MutableState<AppState>,
    cloudUrl: MutableState<String>,
    cloudEmail: MutableState<String>,
    cloudToken: MutableState<String>,
    store: LocalStore,
    onStateChange: (AppState) -> Unit
) {
    status.value = "Descarc datele..."
    CloudApi.pull(cloudUrl.value, cloudToken.value, local.value.lastSyncAt)
        .onSuccess { response ->
            val cloudPayload = response.optJSONObject("data")
            // A response without a data object leaves local state untouched.
            if (cloudPayload == null) status.value = "Nu există încă date în cloud."
            else {
                val remote = stateFromJson(cloudPayload, local.value)
                // Ties favour the cloud: with both updatedAt values at 500, photos are restored
                // and the remote state is used. With local at 600 against 500, the local state is
                // kept.
                val safe = if (remote.updatedAt >= local.value.updatedAt) CloudPhotoSync.restorePhotos(context, remote.copy(cloudBaseUrl = cloudUrl.value, cloudToken = cloudToken.value)) else local.value
                // lastSyncAt falls back to the device clock when the response lacks server_time.
                persist(store, onStateChange, local, safe.copy(cloudBaseUrl = cloudUrl.value.trim(), cloudEmail = cloudEmail.value.trim(), cloudToken = cloudToken.value.trim(), lastSyncAt = response.optLong("server_time", System.currentTimeMillis()), syncStatus = "Sincronizat"), publishCloud = false)
                status.value = if (remote.updatedAt >= local.value.updatedAt) "Date cloud aplicate." else "Datele locale erau mai noi."
            }
        }
        .onFailure { status.value = "Pull eșuat: ${it.message}" }
}
