/*
 * Renders the security part of a settings card: a digit-only PIN field, save and clear buttons,
 * and a biometric-unlock switch. Each action builds a copy of local.value with one changed field
 * and passes it to persist, together with store, onStateChange and local. The PIN actions also
 * write a message into status.
 */
package ro.alrezo.weightcontrol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * pin holds the text field's contents and is owned by the caller. local is read at click time, so
 * each copy starts from the newest AppState.
 */
@Composable
internal fun SettingsCardContent(
    pin: MutableState<String>,
    local: MutableState<AppState>,
    store: LocalStore,
    onStateChange: (AppState) -> Unit,
    status: MutableState<String>,
) {
    Column(Modifier.padding(18.dp)) {
        Text("Securitate", fontWeight = FontWeight.Bold, fontSize = 20.sp)
        // Non-digits are dropped before truncation, so typing or pasting "12a345678" leaves
        // "123456".
        OutlinedTextField(
            value = pin.value,
            onValueChange = { pin.value = it.filter { c -> c.isDigit() }.take(6) },
            label = { Text("PIN local") },
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    // Shorter PINs are silently ignored
                    if (pin.value.length >= 4) {
                        // Together with the digit filter, a saved PIN is always 4 to 6 digits; the
                        // PIN is read again at click time.
                        val appState = local.value.copy(pinCode = pin.value)
                        persist(store, onStateChange, local, appState)
                        status.value = "PIN salvat."
                    }
                },
                modifier = Modifier.weight(1f),
            ) { Text("Salvează PIN") }
            // Clearing needs no length check: it empties the field and sets pinCode to null
            // whatever the field held.
            OutlinedButton(
                onClick = {
                    pin.value = ""
                    val appState = local.value.copy(pinCode = null)
                    persist(store, onStateChange, local, appState)
                    status.value = "PIN eliminat."
                },
                modifier = Modifier.weight(1f),
            ) { Text("Șterge") }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Deblocare biometrică", Modifier.weight(1f))
            // checked comes from local.value, so the switch shows the new position only once local
            // holds the updated state. Unlike the PIN buttons, toggling sets no status message.
            Switch(
                checked = local.value.biometricEnabled,
                onCheckedChange = {
                    val appState = local.value.copy(biometricEnabled = it)
                    persist(store, onStateChange, local, appState)
                },
            )
        }
    }
}
