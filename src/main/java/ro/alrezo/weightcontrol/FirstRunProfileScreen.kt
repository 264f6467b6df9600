/*
 * Collects a new user's profile on first launch in a scrolling Compose form, or lets them restore
 * an existing cloud account instead. Each field lives in its own remembered state, and text input
 * is cleaned as it is typed. Pressing the create button parses and range-checks the fields in a
 * fixed order and shows the first failure. Only when every check passes does onComplete receive
 * the trimmed and parsed values. The cloud path opens ExistingCloudLogin with blankState and
 * passes its AppState result to onCloudRestore.
 */
package ro.alrezo.weightcontrol

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val fastingPlans = listOf("12:12","14:10","16:8","18:6","20:4","OMAD","24h 1×/săpt.","24h 2×/săpt.")

/**
 * onComplete takes, in order, name, email, age, sex, allergies, height in cm, current weight,
 * target weight, plan and days per week, matching the call in the button handler.
 */
@Composable
fun FirstRunProfileScreen(
    onComplete: (String, String, Int, String, String, Double, Double, Double, String, Int) -> Unit,
    onCloudRestore: (AppState) -> Unit,
    blankState: AppState
) {
    // Numeric fields are kept as raw text and parsed only on submit, so partial input such as
    // "72." can be typed without being rejected.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var age by remember { mutableStateOf("") }
    // Holds exactly one of the two chip labels, and that label string is what onComplete receives.
    var sex by remember { mutableStateOf("Feminin") }
    var allergies by remember { mutableStateOf("") }
    var height by remember { mutableStateOf("") }
    var start by remember { mutableStateOf("") }
    var target by remember { mutableStateOf("") }
    var plan by remember { mutableStateOf("16:8") }
    // Starts at 5, and the slider handler keeps it within 1..7.
    var days by remember { mutableIntStateOf(5) }
    // An empty string means no error is shown; each button press recomputes it.
    var error by remember { mutableStateOf("") }
    var showCloudLogin by remember { mutableStateOf(false) }
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Rounded.Favorite, null, Modifier.size(42.dp)); Spacer(Modifier.width(10.dp)); Column { Text("Bine ai venit în Weight Control PRO", fontSize = 26.sp, style = MaterialTheme.typography.headlineMedium); Text("Creează profilul înainte de a începe.") } }
            OutlinedButton(onClick = { showCloudLogin = true }, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Rounded.CloudDownload, null); Spacer(Modifier.width(8.dp)); Text("AM UN CONT CLOUD EXISTENT - DESCARCĂ DATELE") }
            // The first lambda hides the panel again, and the second forwards the restored
            // AppState to onCloudRestore.
            if (showCloudLogin) ExistingCloudLogin(blankState, { showCloudLogin = false }, { onCloudRestore(it) })
            Text("Date de bază", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nume complet") }, singleLine = true)
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
            // Non-digits are dropped and the length is capped at three, so "a1b2c3d4" becomes
            // "123". Values such as 999 can still be typed and are rejected later by the 12..120
            // check.
            OutlinedTextField(age, { age = it.filter(Char::isDigit).take(3) }, Modifier.fillMaxWidth(), label = { Text("Vârstă (ani)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
            Text("Sex"); Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { FilterChip(sex == "Feminin", { sex = "Feminin" }, label = { Text("Feminin") }); FilterChip(sex == "Masculin", { sex = "Masculin" }, label = { Text("Masculin") }) }
            OutlinedTextField(allergies, { allergies = it }, Modifier.fillMaxWidth(), label = { Text("Alergii / restricții (opțional)") }, minLines = 2)
            OutlinedTextField(height, { height = it.replace(",", ".") }, Modifier.fillMaxWidth(), label = { Text("Înălțime (cm)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            OutlinedTextField(start, { start = it.replace(",", ".") }, Modifier.fillMaxWidth(), label = { Text("Greutate actuală (kg)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            OutlinedTextField(target, { target = it.replace(",", ".") }, Modifier.fillMaxWidth(), label = { Text("Greutate țintă (kg)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            Text("Plan inițial de fasting", style = MaterialTheme.typography.titleMedium); Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) { fastingPlans.forEach { p -> FilterChip(plan == p, { plan = p }, label = { Text(p) }) } }
            // Five steps over 1..7 give seven stops at whole numbers; toInt truncates the float,
            // and coerceIn keeps the result in range.
            Text("Zile planificate / săptămână: $days"); Slider(days.toFloat(), { days = it.toInt().coerceIn(1, 7) }, valueRange = 1f..7f, steps = 5)
            // The message appears above the button only after a failed submit.
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            // Checks run in the order name, age, height, current weight, target weight, and only
            // the first failure is shown. For example, age "8" with a blank height reports the age
            // error. The !! casts depend on each earlier branch having rejected null. Email is
            // only trimmed, and target is not compared with current weight.
            Button(onClick = { val a=age.toIntOrNull(); val h=height.toDoubleOrNull(); val s=start.toDoubleOrNull(); val t=target.toDoubleOrNull(); error = when { name.isBlank()->"Introdu numele."; a==null||a !in 12..120->"Vârsta trebuie să fie între 12 și 120 ani."; h==null||h !in 100.0..250.0->"Verifică înălțimea."; s==null||s !in 25.0..400.0->"Verifică greutatea actuală."; t==null||t !in 25.0..400.0->"Verifică greutatea țintă."; else->"" }; if(error.isBlank()) onComplete(name.trim(), email.trim(), a!!, sex, allergies.trim(), h!!, s!!, t!!, plan, days) }, Modifier.fillMaxWidth().height(54.dp)) { Icon(Icons.Rounded.PersonAdd, null); Spacer(Modifier.width(8.dp)); Text("Creează profilul") }
            Text("Weight Control PRO este un instrument de monitorizare personală și nu înlocuiește recomandările medicale sau nutriționale.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
