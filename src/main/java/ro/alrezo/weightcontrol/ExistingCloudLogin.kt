/*
 * Shows a dialog that signs a fresh install into an existing cloud account and rebuilds the app
 * state from that account's data. The first button logs in, pulls the synced data (or the latest
 * backup when the pull carries none), merges it over blankState and restores photos. All of this
 * runs in one coroutine that sets busy and writes progress into status. The result is held in
 * pending and shown as a summary. Only the second button hands it to onRestored, while cancelling
 * and dismissing are both blocked during a fetch.
 */
package ro.alrezo.weightcontrol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun ExistingCloudLogin(blankState: AppState, onCancel: () -> Unit, onRestored: (AppState) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Server and email start from blankState. The email falls back to blankState.email when no
    // cloud email is stored.
    var base by remember { mutableStateOf(blankState.cloudBaseUrl) }
    var email by remember { mutableStateOf(blankState.cloudEmail.ifBlank { blankState.email }) }
    var password by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Becomes non-null only after every fetch step succeeds. Once set, it disables the fetch
    // button, so the data cannot be fetched twice, and it reveals the confirmation section.
    var pending by remember { mutableStateOf<AppState?>(null) }
    AlertDialog(onDismissRequest = { if (!busy) onCancel() }, confirmButton = {
        Button(enabled = !busy && pending == null && base.startsWith("https://") && email.isNotBlank() && password.isNotBlank(), onClick = { scope.launch {
            busy = true; status = "Verific contul..."
            try {
                // getString throws when the response has no token, which lands in the catch. A
                // missing user object gives uid 0. The merged state keeps this device's PIN,
                // biometric flag and deviceId, and takes lastSyncAt from server_time or the
                // current clock.
                val auth = CloudApi.login(base, email, password).getOrThrow(); val token = auth.getString("token"); val uid = auth.optJSONObject("user")?.optLong("id") ?: 0L
                // Fall back to the latest backup when the server has no synced data
                status = "Descarc datele..."; val pull = CloudApi.pull(base, token, 0L).getOrThrow(); val data = pull.optJSONObject("data") ?: CloudApi.latestBackup(base, token).getOrThrow().getJSONObject("data"); val restored = stateFromJson(data, blankState).copy(profileCompleted = true, pinCode = blankState.pinCode, biometricEnabled = blankState.biometricEnabled, cloudBaseUrl = base.trim(), cloudEmail = email.trim(), cloudToken = token, cloudUserId = uid, autoCloudSync = true, lastSyncAt = pull.optLong("server_time", System.currentTimeMillis()), syncStatus = "Restaurat din cloud", deviceId = blankState.deviceId)
                // Any exception from login, pull, backup or photo restore replaces status with its
                // message. The finally block clears busy whether or not the steps succeed.
                pending = CloudPhotoSync.restorePhotos(context, restored); status = "Date pregătite pentru restaurare."
            } catch (e: Exception) { status = "Restaurarea nu a reușit: ${e.message ?: "eroare de rețea"}" } finally { busy = false }
        } }) { Text("Verifică și continuă") } },
        dismissButton = { TextButton(enabled = !busy, onClick = onCancel) { Text("Renunț") } },
        title = { Text("Am un cont existent") },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Conectează-te la același server și cont folosite pe primul telefon.")
            OutlinedTextField(base, { base = it }, label = { Text("Server") }, placeholder = { Text("https://...") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(password, { password = it }, label = { Text("Parolă") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The colour depends only on pending, so every status shown before a result exists,
            // progress messages included, uses the error colour.
            if (status.isNotBlank()) Text(status, color = if (pending == null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
            // onRestored is called only from here, with the state prepared above.
            pending?.let { restored -> Text("Am găsit profilul ${restored.name} și ${restored.weights.size} cântăriri în cloud."); Text("Confirmarea va înlocui datele locale de pe acest telefon; cloud-ul rămâne nemodificat."); Button(onClick = { onRestored(restored) }, modifier = Modifier.fillMaxWidth()) { Text("Pornesc aplicația cu datele restaurate") } }
        } } )
}
