package ro.alrezo.weightcontrol

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The cloud card: account and backup fields, the photo-aware sync buttons and the restore login. */
internal fun SettingsCloudCardBody(
    cloudUrl: MutableState<String>,
    cloudEmail: MutableState<String>,
    cloudToken: MutableState<String>,
    local: MutableState<AppState>,
    store: LocalStore,
    onStateChange: (AppState) -> Unit,
    cloudPassword: MutableState<String>,
    showRestoreLogin: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    status: MutableState<String>,
    cloudOverwritePreview: MutableState<JSONObject?>,
): @Composable ColumnScope.() -> Unit = {
    SettingsCloudContent(cloudUrl, cloudEmail, cloudToken, local, store, onStateChange, cloudPassword, showRestoreLogin, scope, context, status, cloudOverwritePreview)
    Column(Modifier.padding(start = 18.dp, end = 18.dp, bottom = 18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Sincronizare cu fotografii", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { scope.launch { saveToCloud(context, status, local, cloudUrl, cloudEmail, cloudToken, store, onStateChange) } }, modifier = Modifier.weight(1f)) { Text("Salvează în cloud") }
            OutlinedButton(onClick = { scope.launch { pullFromCloud(context, status, local, cloudUrl, cloudEmail, cloudToken, store, onStateChange) } }, modifier = Modifier.weight(1f)) { Text("Preia din cloud") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { scope.launch { backupToCloud(context, status, local, cloudUrl, cloudToken) } }, modifier = Modifier.weight(1f)) { Text("Backup cu poze") }
            OutlinedButton(onClick = { scope.launch { restoreCloudBackup(cloudUrl, cloudToken, cloudEmail, context, local, store, onStateChange, status) } }, modifier = Modifier.weight(1f)) { Text("Restaurează backup") }
        }
        if (status.value.isNotBlank()) Text(status.value)
    }
    if (showRestoreLogin.value) {
        ExistingCloudLogin(local.value, { showRestoreLogin.value = false }) { restored ->
            persist(store, onStateChange, local, restored, publishCloud = false)
            cloudUrl.value = restored.cloudBaseUrl
            cloudEmail.value = restored.cloudEmail
            cloudToken.value = restored.cloudToken
            showRestoreLogin.value = false
        }
    }
}
