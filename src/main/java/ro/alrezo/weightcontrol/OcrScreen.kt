/*
 * Lets the user pick an image through the system content picker, runs ML Kit Latin text
 * recognition on it, and shows the recognised text with a copy button. Four remembered state
 * values drive the screen: the chosen Uri, the detected text, a status message and a processing
 * flag. Picking an image stores its Uri and calls runOcr, and the re-run button calls runOcr again
 * on the stored Uri. runOcr sets isProcessing before starting, and each completion path clears it,
 * so both buttons stay disabled and the progress bar shows until the run ends.
 */
package ro.alrezo.weightcontrol

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

@Composable
fun OcrScreen() {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    var selectedUri by remember { mutableStateOf<Uri?>(null) }
    var detectedText by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("Selectează o fotografie pentru OCR.") }
    var isProcessing by remember { mutableStateOf(false) }

    // Returns as soon as recognition is queued, and the listeners update state later. Each outcome
    // (image load failure, recognition success or recognition failure) resets isProcessing, so the
    // buttons are enabled again afterwards.
    fun runOcr(uri: Uri) {
        isProcessing = true
        status = "Se analizează imaginea..."
        // runCatching turns an exception from fromFilePath, such as a Uri that cannot be read,
        // into a status message instead of letting it escape the click handler.
        runCatching {
            InputImage.fromFilePath(context, uri)
        }.onSuccess { image ->
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            // A new recognizer client is created for each run, and whichever listener fires closes
            // it, so no client outlives its task.
            recognizer.process(image)
                .addOnSuccessListener { result ->
                    detectedText = result.text
                    status = if (result.text.isBlank()) "Nu a fost detectat text." else "OCR finalizat."
                    isProcessing = false
                    recognizer.close()
                }
                .addOnFailureListener { error ->
                    status = "Eroare OCR: ${error.message ?: "necunoscută"}"
                    isProcessing = false
                    recognizer.close()
                }
        }.onFailure {
            status = "Imaginea nu poate fi deschisă: ${it.message ?: "eroare"}"
            isProcessing = false
        }
    }

    // GetContent gives null when the user cancels the picker. In that case the previous Uri, text
    // and status are left unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedUri = uri
            runOcr(uri)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(18.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Scanare / OCR", style = MaterialTheme.typography.headlineMedium, fontSize = 28.sp)
        Text("Recunoaștere text direct pe telefon cu ML Kit. Imaginea nu trebuie trimisă unui serviciu OCR extern.", color = MaterialTheme.colorScheme.onSurfaceVariant)

        Button(onClick = { picker.launch("image/*") }, modifier = Modifier.fillMaxWidth(), enabled = !isProcessing) {
            Text("Selectează imagine din telefon")
        }
        // The re-run button appears only after an image has been picked, and it reuses that
        // image's Uri.
        selectedUri?.let { uri ->
            OutlinedButton(onClick = { runOcr(uri) }, modifier = Modifier.fillMaxWidth(), enabled = !isProcessing) {
                Text("Rulează din nou OCR")
            }
        }

        if (isProcessing) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        Text(status)

        // Whitespace-only output counts as blank, so it shows only the status line and no card.
        if (detectedText.isNotBlank()) {
            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Text detectat", style = MaterialTheme.typography.titleMedium)
                    // SelectionContainer lets the user select part of the text by hand, while the
                    // button below copies all of it.
                    SelectionContainer { Text(detectedText) }
                    OutlinedButton(
                        onClick = { clipboard.setText(AnnotatedString(detectedText)) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Copiere text") }
                }
            }
        }
    }
}
