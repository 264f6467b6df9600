package ro.alrezo.weightcontrol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun SettingsScreen(state: AppState, dark: Boolean, onDark: (Boolean) -> Unit, onState: (AppState) -> Unit, onReset: (AppState) -> Unit) {
    val context = LocalContext.current
    val store = remember { LocalStore(context) }
    val scope = rememberCoroutineScope()
    val local = remember(state) { mutableStateOf(state) }
    val pin = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val cloudStatus = remember { mutableStateOf("") }
    val waterHour = remember { mutableStateOf(state.waterReminderHour.toString()) }
    val fastHour = remember { mutableStateOf(state.fastingReminderHour.toString()) }
    val cloudUrl = remember { mutableStateOf(state.cloudBaseUrl) }
    val cloudEmail = remember { mutableStateOf(state.cloudEmail.ifBlank { state.email }) }
    val cloudToken = remember { mutableStateOf(state.cloudToken) }
    val cloudPassword = remember { mutableStateOf("") }
    val showRestoreLogin = remember { mutableStateOf(false) }
    val cloudOverwritePreview = remember { mutableStateOf<JSONObject?>(null) }
    val cloudCard = CloudBackupCard(cloudUrl, cloudEmail, cloudToken, local, store, onState, cloudPassword, showRestoreLogin, scope, context, cloudStatus, cloudOverwritePreview)
    val reminders = SettingsScreenColumnContent(waterHour, fastHour, local, store, onState, context)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text("Setări", style = MaterialTheme.typography.headlineMedium) }
        item {
            ElevatedCard(shape = RoundedCornerShape(22.dp)) {
                Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Mod întunecat", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Switch(checked = dark, onCheckedChange = onDark)
                }
            }
        }
        item {
            ElevatedCard(shape = RoundedCornerShape(22.dp)) {
                SettingsCardContent(pin, local, store, onState, status)
                if (status.value.isNotBlank()) Text(status.value, Modifier.padding(start = 18.dp, end = 18.dp, bottom = 18.dp))
            }
        }
        item { ElevatedCard(shape = RoundedCornerShape(22.dp)) { with(reminders) { invoke() } } }
        item { with(cloudCard) { invoke() } }
        item { FeedbackCard() }
        item {
            ElevatedCard(shape = RoundedCornerShape(22.dp)) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Date", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    OutlinedButton(onClick = { onState(store.clearProgressKeepProfile(local.value)) }, modifier = Modifier.fillMaxWidth()) { Text("Șterge progresul, păstrează profilul") }
                    OutlinedButton(onClick = { onState(store.clearFasting(local.value)) }, modifier = Modifier.fillMaxWidth()) { Text("Șterge istoricul de fasting") }
                    Button(
                        onClick = { store.clearAll(); onReset(store.load()) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                    ) { Text("Șterge toate datele") }
                }
            }
        }
    }
}
