package ro.alrezo.weightcontrol

import androidx.compose.runtime.MutableState

/**
 * Sets local, saves through the store and hands the state on. A local change (publishCloud true)
 * is stamped now, so the cloud sync sees it as newer; state that came from the cloud keeps its own
 * updatedAt.
 */
internal fun persist(
    store: LocalStore,
    onStateChange: (AppState) -> Unit,
    local: MutableState<AppState>,
    state: AppState,
    publishCloud: Boolean = true
) {
    val next = if (publishCloud) state.copy(updatedAt = System.currentTimeMillis()) else state
    local.value = next
    store.save(next)
    onStateChange(next)
}

internal fun readPin(pin: MutableState<String>): String = pin.value
internal fun setPin(pin: MutableState<String>, value: String) { pin.value = value }
internal fun readLocal(local: MutableState<AppState>): AppState = local.value
internal fun setStatus(status: MutableState<String>, text: String) { status.value = text }
internal fun readCloudUrl(cloudUrl: MutableState<String>): String = cloudUrl.value.trim()
internal fun readCloudEmail(cloudEmail: MutableState<String>): String = cloudEmail.value.trim()
internal fun readCloudToken(cloudToken: MutableState<String>): String = cloudToken.value.trim()
