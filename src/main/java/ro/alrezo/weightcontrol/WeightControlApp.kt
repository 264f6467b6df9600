package ro.alrezo.weightcontrol

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.automirrored.outlined.ShowChart
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private val tabs = listOf(
    "Acasă" to Icons.Outlined.Home, "Fasting" to Icons.Outlined.Timer, "Grafice" to Icons.AutoMirrored.Outlined.ShowChart,
    "Istoric" to Icons.Outlined.History, "Wellness" to Icons.Outlined.Spa, "OCR" to Icons.Outlined.DocumentScanner,
    "Setări" to Icons.Outlined.Settings
)

/** The app: first-run form, then the PIN lock, then the tabs; state loaded from and saved by LocalStore. */
@Composable
fun WeightControlApp() {
    val context = LocalContext.current
    val store = remember { LocalStore(context) }
    val state = remember { mutableStateOf(store.load()) }
    val tab = remember { mutableIntStateOf(0) }
    val dark = remember { mutableStateOf(state.value.darkMode) }
    val unlocked = remember { mutableStateOf(state.value.pinCode == null) }
    val showFast = remember { mutableStateOf(false) }
    val showWeight = remember { mutableStateOf(false) }
    LaunchedEffect(state.value.profileCompleted) { if (state.value.autoCloudSync) scheduleCloudAutoSync(context, true) }
    MaterialTheme(colorScheme = if (dark.value) darkColorScheme() else lightColorScheme()) {
        when {
            !state.value.profileCompleted -> FirstRunProfileScreen(
                onComplete = { name, email, age, sex, allergies, height, start, target, plan, days ->
                    persist(store, {}, state, state.value.copy(
                        profileCompleted = true, name = name, email = email, age = age, sex = sex, allergies = allergies,
                        heightCm = height, startWeight = start, targetWeight = target, fastingPlan = plan, weeklyFastDays = days,
                        weights = listOf(WeightEntry(System.currentTimeMillis(), start))
                    ))
                },
                onCloudRestore = { restored -> persist(store, {}, state, restored, publishCloud = false) },
                blankState = state.value
            )
            !unlocked.value -> LockScreen(state.value, unlocked)
            else -> Scaffold(
                bottomBar = {
                    NavigationBar {
                        tabs.forEachIndexed { i, (label, icon) ->
                            NavigationBarItem(tab.intValue == i, { tab.intValue = i }, { Icon(icon, label) }, label = { Text(label, maxLines = 1, softWrap = false, overflow = TextOverflow.Visible, style = MaterialTheme.typography.labelSmall) })
                        }
                    }
                },
                floatingActionButton = { WeightControlFabContent(tab, showFast, showWeight).invoke() }
            ) { padding -> WeightControlAppContent(store, context, tab, state, dark, unlocked, padding) }
        }
        if (showWeight.value) EntryDialog("Greutate nouă", "Greutate (kg)", fast = false, onDismiss = { showWeight.value = false }) { kg, _ ->
            persist(store, {}, state, state.value.copy(weights = state.value.weights + WeightEntry(System.currentTimeMillis(), kg)))
            showWeight.value = false
        }
        if (showFast.value) EntryDialog("Fast nou", "Ore de post", fast = true, onDismiss = { showFast.value = false }) { hours, completed ->
            persist(store, {}, state, state.value.copy(fasts = state.value.fasts + FastEntry(System.currentTimeMillis(), hours.toInt(), completed)))
            showFast.value = false
        }
    }
}

/** One number (kg with comma or dot, or whole fasting hours with a completed box); an empty or non-numeric field is refused. */
@Composable
internal fun EntryDialog(title: String, label: String, fast: Boolean, onDismiss: () -> Unit, onSave: (Double, Boolean) -> Unit) {
    var text by remember { mutableStateOf("") }
    var completed by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    text, { text = if (fast) it.filter(Char::isDigit).take(3) else it.replace(",", ".") }, Modifier.fillMaxWidth(),
                    label = { Text(label) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = if (fast) KeyboardType.Number else KeyboardType.Decimal)
                )
                if (fast) Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(completed, { completed = it }); Text("Finalizat") }
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button(onClick = { val v = text.toDoubleOrNull(); if (v == null) error = "Introdu un număr valid." else onSave(v, completed) }) { Text("Salvează") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Renunță") } }
    )
}

/** Asks for the saved PIN; with biometricEnabled it also offers the platform's biometric prompt. */
@Composable
internal fun LockScreen(state: AppState, unlocked: MutableState<Boolean>) {
    val context = LocalContext.current
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Rounded.Lock, null, Modifier.size(48.dp))
            Text("Introdu PIN-ul", style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(
                pin, { pin = it.filter(Char::isDigit).take(6) }, label = { Text("PIN") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            Button(onClick = { if (pin == state.pinCode) unlocked.value = true else { error = "PIN greșit."; pin = "" } }, modifier = Modifier.fillMaxWidth()) { Text("Deblochează") }
            if (state.biometricEnabled) OutlinedButton(onClick = {
                val executor = context.mainExecutor
                BiometricPrompt.Builder(context).setTitle("Deblocare aplicație")
                    .setNegativeButton("Folosește PIN-ul", executor) { _, _ -> }
                    .build()
                    .authenticate(CancellationSignal(), executor, object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { unlocked.value = true }
                    })
            }, modifier = Modifier.fillMaxWidth()) { Text("Deblocare biometrică") }
        }
    }
}
