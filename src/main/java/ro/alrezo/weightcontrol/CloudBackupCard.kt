/*
 * Shows the cloud backup settings as a rounded elevated card in a lazy list. The class only holds
 * the caller's shared states, store, scope and context, and hands all of them to
 * SettingsCloudCardBody, whose result becomes the card's content.
 */
package ro.alrezo.weightcontrol

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * It keeps the caller's own MutableState objects, not copies of their values, so anything the card
 * body writes shows up in the caller's state.
 */
internal class CloudBackupCard(
    private val cloudUrl: MutableState<String>,
    private val cloudEmail: MutableState<String>,
    private val cloudToken: MutableState<String>,
    private val local: MutableState<AppState>,
    private val store: LocalStore,
    private val onStateChange: (AppState) -> Unit,
    private val cloudPassword: MutableState<String>,
    private val showRestoreLogin: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val status: MutableState<String>,
    private val cloudOverwritePreview: MutableState<JSONObject?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The arguments are positional and several share the type MutableState<String>, so
        // swapping cloudUrl, cloudEmail or cloudToken would still compile but mix up the fields;
        // keep the order matching SettingsCloudCardBody.
        ElevatedCard(
            shape = RoundedCornerShape(22.dp),
            content = SettingsCloudCardBody(cloudUrl, cloudEmail, cloudToken, local, store, onStateChange, cloudPassword, showRestoreLogin, scope, context, status, cloudOverwritePreview),
        )
    }
}
