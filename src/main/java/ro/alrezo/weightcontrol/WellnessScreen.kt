/*
 * Shows the wellness tab: a daily water total with quick-add buttons, a form for five body
 * measurements, and a card for progress photos. Results go out only through the callbacks onWater,
 * onMeasure and onPhoto; the screen keeps just transient UI state. Both photo sources, the gallery
 * picker and the camera, end by setting editUri. A non-null editUri opens PhotoEditDialog, and
 * only its save path calls onPhoto, with the label chosen at that moment.
 */
package ro.alrezo.weightcontrol

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.util.Calendar

@Composable
internal fun PhotoGalleryButtonContent() { Text("Galerie") }

@Composable
internal fun PhotoCameraButtonContent() { Text("Cameră") }

/** A content Uri, through the app's FileProvider, of a new file in cacheDir/camera; null when none can be made. */
internal fun newCameraUri(context: Context): Uri? = runCatching {
    // mkdirs is harmless when the folder already exists, so each call can run it.
    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
    // The millisecond timestamp gives each shot its own file name. FileProvider throws when no
    // provider matches this authority or the folder is not covered, and runCatching turns that
    // into a null result.
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(dir, "camera_${System.currentTimeMillis()}.jpg"))
}.getOrNull()

@Composable
fun WellnessScreen(
    state: AppState,
    onWater: (Int) -> Unit,
    onMeasure: (Double, Double, Double, Double, Double) -> Unit,
    onPhoto: (String, String) -> Unit
) {
    val context = LocalContext.current
    // Read only when the edit dialog saves, so switching the label between picking and saving
    // changes the stored label.
    val photoLabel = remember { mutableStateOf("Before") }
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    var editUri by remember { mutableStateOf<Uri?>(null) }
    // A cancelled pick returns null, which leaves any open edit untouched.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) editUri = uri }
    // TakePicture reports only success, so editUri takes whatever cameraUri holds when the result
    // arrives; cameraUri must already point at the output file before the camera launches.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken -> if (taken) editUri = cameraUri.value }
    val names = listOf("Talie", "Abdomen", "Șold", "Piept", "Coapsă")
    // One text state per entry of names, in the same order, so fields[i] and names[i] belong
    // together; indexes 0 and 1 are the required pair.
    val fields = remember { names.map { mutableStateOf("") } }
    var error by remember { mutableStateOf("") }
    // Local midnight of the current day; water entries stamped at or after it count as today, so
    // adding 250 and 500 shows 750.
    val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Wellness", style = MaterialTheme.typography.headlineMedium)
        ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp)) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Hidratare", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Azi: ${state.water.filter { it.date >= today }.sumOf { it.ml }} ml")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // weight(1f) on each button splits the row evenly between the two amounts.
                    listOf(250, 500).forEach { ml -> Button(onClick = { onWater(ml) }, modifier = Modifier.weight(1f)) { Text("+$ml ml") } }
                }
            }
        }
        ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp)) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Măsurători (cm)", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                names.forEachIndexed { i, name ->
                    OutlinedTextField(fields[i].value, { fields[i].value = it.replace(",", ".") }, Modifier.fillMaxWidth(), label = { Text(if (i < 2) name else "$name (opțional)") }, singleLine = true)
                }
                // The message stays until a valid save clears it.
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                Button(onClick = {
                    val v = fields.map { it.value.toDoubleOrNull() }
                    val waist = v[0]
                    val abdomen = v[1]
                    if (waist == null || abdomen == null) error = "Talia și abdomenul sunt obligatorii." else {
                        // A blank or unparsable optional field is sent as 0.0; a blank hip field
                        // with a waist of 80 and an abdomen of 91.5 gives (80.0, 91.5, 0.0, 0.0,
                        // 0.0).
                        onMeasure(waist, abdomen, v[2] ?: 0.0, v[3] ?: 0.0, v[4] ?: 0.0)
                        // The form empties only after a successful send, so a refused submit keeps
                        // what was typed.
                        fields.forEach { it.value = "" }
                        error = ""
                    }
                }, modifier = Modifier.fillMaxWidth()) { Text("Salvează măsurătorile") }
            }
        }
        ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp)) {
            WellnessColumnContent(state, photoLabel, launcher, context, cameraLauncher, cameraUri)
        }
    }
    // Dismissing or saving both reset editUri, which closes the dialog.
    editUri?.let { uri ->
        PhotoEditDialog(uri, photoLabel.value, { editUri = null }) { saved -> onPhoto(photoLabel.value, saved); editUri = null }
    }
}
