/*
 * Renders the cloud account and sync controls of the settings screen and drives them through
 * CloudSync. The text fields edit MutableState holders owned by the caller, and each button reads
 * those holders when it runs, so whatever is typed at that moment is what gets sent. Network
 * actions run as coroutines on the supplied scope and report progress and errors through the
 * shared status holder. On success they build a copy of the AppState in local and pass it to
 * persist with store and onStateChange. Push, pull, preview and restore need a non-blank token,
 * which comes either from a login or from the JWT field.
 */
package ro.alrezo.weightcontrol

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Cloud account and sync section shown inside the settings card. */
@Composable
internal fun ColumnScope.SettingsCloudContent(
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
    cloudOverwritePreview: MutableState<JSONObject?>
) {
        Column(
          modifier = Modifier.padding(18.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          Text(
            text = "Cloud / cont / sincronizare între telefoane",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
          )
          // Each keystroke only updates the caller's holder; nothing is written to the stored
          // state until a button or the switch below calls persist.
          OutlinedTextField(
            value = cloudUrl.value,
            onValueChange = { cloudUrl.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = ({
              Text("URL Cloud Run")
            }),
            placeholder = ({
              Text("https://...run.app")
            }),
            singleLine = true,
          )
          OutlinedTextField(
            value = cloudEmail.value,
            onValueChange = { cloudEmail.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = ({
              Text("Email cont")
            }),
            singleLine = true,
          )
          OutlinedTextField(
            value = cloudPassword.value,
            onValueChange = { cloudPassword.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = ({
              Text("Parolă cloud")
            }),
            singleLine = true,
          )
          // Login fills this field with the returned token, and it can also be pasted by hand;
          // push, pull, preview and restore read the token from here, not from the stored
          // AppState.
          OutlinedTextField(
            value = cloudToken.value,
            onValueChange = { cloudToken.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = ({
              Text("JWT cloud")
            }),
            singleLine = true,
          )
          // Only raises the shared showRestoreLogin flag; this composable never reads it back.
          OutlinedButton(
            onClick = {
              showRestoreLogin.value = true
            },
            modifier = Modifier.fillMaxWidth(),
          ) {
            Text("Precompletează din backup existent")
          }
          Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
          ) {
            // Enabled only when URL and email are non-blank and the password has at least 6
            // characters, so a five-character password leaves the button disabled.
            OutlinedButton(
              onClick = {
                scope.launch {
            status.value = "Se conectează..."
            try {
              // A URL of only spaces is blank both before and after trimming, so this check
              // repeats the enabled rule as a guard inside the coroutine.
              val url = cloudUrl.value.trim()
              if (url.isBlank()) {
                status.value = "Introdu URL-ul Cloud Run."
                return@launch
              }
              // The normalized base from healthBase is what gets stored as cloudBaseUrl, while the
              // health and login calls receive the trimmed URL as typed.
              val base = CloudSync.healthBase(url)
              val health = CloudSync.fetchHealth(url)
              // A health reply without ok set to true stops here, before credentials are sent; its
              // error text, or the default offline message, reaches the user through the catch
              // below.
              if (!health.optBoolean("ok")) {
                throw Exception(health.optString("error", "Serviciul cloud este offline"))
              }
              // Build.MODEL.orEmpty() turns a null model into an empty device label instead of
              // failing.
              val response = CloudSync.loginOrRegister(
                baseUrl = url,
                email = cloudEmail.value.trim(),
                password = cloudPassword.value,
                deviceLabel = android.os.Build.MODEL.orEmpty()
              )
              // The field is set before the state is built and saved, so if a later step throws,
              // the new token stays visible while the catch reports the error.
              cloudToken.value = response.token
              val updated = local.value.copy(
                cloudBaseUrl = base,
                cloudEmail = cloudEmail.value.trim(),
                cloudToken = response.token,
                syncStatus = "conectat"
              )
              // Only the cloud fields and syncStatus change; every other AppState field is carried
              // over from local.value by copy.
              persist(store, onStateChange, local, updated)
              // Shows the email returned by the server rather than the typed one.
              status.value = "Conectat cloud: ${response.email}"
            } catch (error: Exception) {
              status.value =
                  "Eroare login/register: ${error.message.orEmpty()}"
            }

                }
              },
              modifier = Modifier.weight(1f),
              enabled = cloudUrl.value.isNotBlank() && cloudEmail.value.isNotBlank()
                  && cloudPassword.value.length >= 6,
            ) {
              Text("Crează cont / Login")
            }
            Button(
              onClick = {
                scope.launch {
            // Logs in and then pulls and applies the server backup in a single action, so no
            // earlier saved configuration or token is needed.
            status.value = "Se caută backup-ul existent..."
            try {
              val baseUrl = cloudUrl.value.trim()
              val email = cloudEmail.value.trim()
              // This button only needs a non-blank password, unlike the six-character rule on
              // login, so shorter passwords still reach the server on this path.
              if (baseUrl.isBlank() || email.isBlank() || cloudPassword.value.isBlank()) {
                status.value = "Completează URL-ul, emailul și parola pentru preluarea backup-ului."
                return@launch
              }
              val health = CloudSync.fetchHealth(baseUrl)
              if (!health.optBoolean("ok")) {
                throw Exception(health.optString("error", "Serviciul cloud este offline"))
              }
              val auth = CloudSync.loginOrRegister(
                baseUrl = baseUrl,
                email = email,
                password = cloudPassword.value,
                deviceLabel = android.os.Build.MODEL.orEmpty()
              )
              cloudToken.value = auth.token
              val backup = CloudSync.pullBackup(
                baseUrl = baseUrl,
                token = auth.token
              )
              // After stateFromJson merges the backup with the current state, copy overrides the
              // cloud fields with the values just used, so the URL and token come from this login
              // and lastSyncAt is the device clock, not a server value.
              val nextState = stateFromJson(backup, local.value).copy(
                cloudBaseUrl = CloudSync.healthBase(baseUrl),
                cloudEmail = email,
                cloudToken = auth.token,
                lastSyncAt = System.currentTimeMillis(),
                syncStatus = "restaurat_din_backup"
              )
              persist(store, onStateChange, local, nextState)
              status.value =
                  "Backup-ul a fost restaurat de pe cloud. Poți continua aici."
            } catch (error: Throwable) {
              status.value =
                  "Backup inexistent sau inaccesibil: ${error.message.orEmpty()}"
            }

                }
              },
              modifier = Modifier.weight(1f),
              enabled = cloudUrl.value.isNotBlank() && cloudEmail.value.isNotBlank() && cloudPassword.value.isNotBlank(),
            ) {
              Text("Preia backup")
            }
          }
          // Saves the fields without any network call. It stores the trimmed URL as typed instead
          // of passing it through healthBase, and leaves syncStatus and lastSyncAt unchanged.
          OutlinedButton(
            onClick = {
              val updated = local.value.copy(
                cloudBaseUrl = cloudUrl.value.trim(),
                cloudEmail = cloudEmail.value.trim(),
                cloudToken = cloudToken.value.trim()
              )
              persist(store, onStateChange, local, updated)
              status.value = "Configurație cloud salvată."
            },
            modifier = Modifier.fillMaxWidth(),
          ) {
            Text("Salvează configurația cloud")
          }
          Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
          ) {
            Button(
              onClick = {
                scope.launch {
            status.value = "Se trimite backup-ul..."
            try {
              // The payload is built from local.value when the coroutine runs, so it contains the
              // saved state rather than any unsaved text field values.
              val result = CloudSync.pushBackup(
                baseUrl = cloudUrl.value.trim(),
                token = cloudToken.value.trim(),
                backup = CloudSync.backupPayload(local.value)
              )
              val updated = local.value.copy(
                cloudBaseUrl = CloudSync.healthBase(cloudUrl.value.trim()),
                lastSyncAt = result.optLong("syncedAt", System.currentTimeMillis()),
                syncStatus = "sincronizat"
              )
              persist(store, onStateChange, local, updated)
              status.value = "Backup trimis pe Cloud Run."
            } catch (error: Exception) {
              status.value = "Eroare push: ${error.message.orEmpty()}"
            }

                }
              },
              modifier = Modifier.weight(1f),
              enabled = cloudUrl.value.isNotBlank() && cloudToken.value.isNotBlank(),
            ) {
              Text("Trimite backup")
            }
            OutlinedButton(
              onClick = {
                scope.launch {
            status.value = "Se descarcă backup-ul..."
            try {
              val result = CloudSync.pullBackup(
                baseUrl = cloudUrl.value.trim(),
                token = cloudToken.value.trim()
              )
              // The cloud fields are copied back from local.value, not from the text fields. A URL
              // or token that was typed but never saved is used for this request but not kept
              // afterwards.
              val updated = stateFromJson(result, local.value).copy(
                cloudBaseUrl = local.value.cloudBaseUrl,
                cloudEmail = local.value.cloudEmail,
                cloudToken = local.value.cloudToken,
                lastSyncAt = result.optLong("syncedAt", System.currentTimeMillis()),
                syncStatus = "restaurat"
              )
              persist(store, onStateChange, local, updated)
              status.value = "Backup restaurat de pe Cloud Run."
            } catch (error: Exception) {
              status.value = "Eroare pull: ${error.message.orEmpty()}"
            }

                }
              },
              modifier = Modifier.weight(1f),
              enabled = cloudUrl.value.isNotBlank() && cloudToken.value.isNotBlank(),
            ) {
              Text("Descarcă backup")
            }
          }
          Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
          ) {
            Button(
              onClick = {
                scope.launch {
            status.value = "Se vede backupul Telegram..."
            try {
              // The preview is stored in cloudOverwritePreview through onSuccess, and the status
              // is built from the returned object with 0 for missing keys, so a reply holding only
              // daysInBackup 12 reads as 12 days, 0 photos, 0 meals.
              val preview = CloudSync.tryBackup(
                baseUrl = cloudUrl.value,
                token = cloudToken.value,
                onSuccess = { cloudOverwritePreview.value = it },
                onFailure = { message -> }
              )
              status.value =
                  "Backup Telegram/cloud: ${preview.optInt("daysInBackup", 0)} zile, ${preview.optInt("frameCount", 0)} poze, ${preview.optInt("mealCount", 0)} mese. Apasă Restaurează din cloud pentru overwrite complet."
            } catch (error: Exception) {
              status.value = "Nu pot vedea backupul: ${error.message.orEmpty()}"
            }

                }
              },
              modifier = Modifier.weight(1f),
              enabled = cloudUrl.value.isNotBlank() && cloudToken.value.isNotBlank(),
            ) {
              Text("Vezi backup cloud")
            }
            OutlinedButton(
              onClick = {
                scope.launch {
            status.value = "Se restaurează backupul Telegram de pe cloud..."
            try {
              // Same pull as the download button, but the result is applied with the text field
              // values and its own syncStatus.
              val result = CloudSync.pullBackup(
                baseUrl = cloudUrl.value.trim(),
                token = cloudToken.value.trim()
              )
              cloudEmail.value = result.optString("email", cloudEmail.value).takeIf { it.isNotBlank() } ?: cloudEmail.value
              // Unlike the plain download, the cloud fields come from the text fields, and
              // lastSyncAt uses the device clock even when the reply contains syncedAt.
              val updated = stateFromJson(result, local.value).copy(
                cloudEmail = cloudEmail.value.trim(),
                cloudBaseUrl = CloudSync.healthBase(cloudUrl.value.trim()),
                cloudToken = cloudToken.value.trim(),
                lastSyncAt = System.currentTimeMillis(),
                syncStatus = "restaurat_din_backup_telegram"
              )
              persist(store, onStateChange, local, updated)
              status.value = "Backupul Telegram a fost restaurat complet de pe cloud."
            } catch (error: Exception) {
              status.value = "Eroare restaurare backup: ${error.message.orEmpty()}"
            }

                }
              },
              modifier = Modifier.weight(1f),
              enabled = cloudUrl.value.isNotBlank() && cloudToken.value.isNotBlank(),
            ) {
              Text("Restaurează din cloud")
            }
          }
          Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
          ) {
            Text(
              text = "Sincronizare automată",
              modifier = Modifier.weight(1f),
            )
            // The toggle saves the flag together with the current field values first and only then
            // calls scheduleCloudAutoSync with the same value.
            Switch(
              checked = local.value.autoCloudSync,
              onCheckedChange = { enabled ->
                val updated = local.value.copy(
                  autoCloudSync = enabled,
                  cloudBaseUrl = cloudUrl.value.trim(),
                  cloudEmail = cloudEmail.value.trim(),
                  cloudToken = cloudToken.value.trim()
                )
                persist(store, onStateChange, local, updated)
                scheduleCloudAutoSync(context, enabled)
              },
            )
          }
          // A lastSyncAt of 0 or less counts as never synced, for example on a fresh state, so no
          // date is formatted.
          Text(
            text = if (local.value.lastSyncAt > 0) {
              "Ultima sincronizare: ${dateText(local.value.lastSyncAt)}"
            } else {
              "Nu există sincronizări."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
          )
          // Shows the syncStatus stored in AppState, which is separate from the status holder that
          // the buttons update with progress text.
          Text(
            text = "Status: ${local.value.syncStatus}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
          )
        }
}
