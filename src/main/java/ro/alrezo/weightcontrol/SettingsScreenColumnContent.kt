/*
 * Renders a settings panel for two daily reminders, hydration and fasting, each with an hour text
 * field and an on/off switch. The fields only write digit text into shared MutableState holders.
 * Flipping a switch parses that text into an hour, passes an updated AppState to persist together
 * with store and onStateChange, then schedules or cancels the reminder under a fixed id. The
 * switches read their checked state from local, so they show the AppState passed to persist, not
 * state of their own.
 */
package ro.alrezo.weightcontrol

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

class SettingsScreenColumnContent(
    private val waterHour: MutableState<String>,
    private val fastHour: MutableState<String>,
    private val local: MutableState<AppState>,
    private val store: LocalStore,
    private val onStateChange: (AppState) -> Unit,
    private val context: Context,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(18.dp)) {
            Text("Notificări programate", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Keeps only digits and at most two of them, so "1a5x" becomes "15" and "123" becomes
            // "12". Values like "99" still pass here and are only clamped when a switch is
            // flipped.
            OutlinedTextField(
                value = waterHour.value,
                onValueChange = { waterHour.value = it.filter(Char::isDigit).take(2) },
                label = { Text("Ora hidratare (0-23)") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = fastHour.value,
                onValueChange = { fastHour.value = it.filter(Char::isDigit).take(2) },
                label = { Text("Ora fasting (0-23)") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the label take the spare width, which pushes the switch to the
                // right edge.
                Text("Hidratare", modifier = Modifier.weight(1f))
                // Parsing traces as "7" to 7, "45" to 23 and "" to the default 10. The same id
                // 1001 is used to schedule and to cancel, so both act on one reminder. Editing the
                // hour later has no effect until the switch is flipped again.
                Switch(
                    checked = local.value.waterReminderEnabled,
                    onCheckedChange = {
                        val h = waterHour.value.toIntOrNull()?.coerceIn(0, 23) ?: 10
                        persist(
                            store,
                            onStateChange,
                            local,
                            local.value.copy(waterReminderEnabled = it, waterReminderHour = h)
                        )
                        if (it) scheduleDailyReminder(context, 1001, h, "Reminder hidratare", "Nu uita să bei apă.") else cancelReminder(context, 1001)
                    },
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Fasting", modifier = Modifier.weight(1f))
                // Follows the hydration switch with a default hour of 20 and its own id 1002, so
                // the two reminders never replace each other.
                Switch(
                    checked = local.value.fastingReminderEnabled,
                    onCheckedChange = {
                        val h = fastHour.value.toIntOrNull()?.coerceIn(0, 23) ?: 20
                        persist(
                            store,
                            onStateChange,
                            local,
                            local.value.copy(fastingReminderEnabled = it, fastingReminderHour = h)
                        )
                        if (it) scheduleDailyReminder(context, 1002, h, "Reminder fasting", "Verifică planul tău de fasting.") else cancelReminder(context, 1002)
                    },
                )
            }
        }
    }
}
