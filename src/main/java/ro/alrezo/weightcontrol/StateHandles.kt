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
