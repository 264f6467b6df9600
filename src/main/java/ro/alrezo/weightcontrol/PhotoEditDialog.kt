/*
 * Decodes a photo from a content URI, lets the user rotate it or center-crop it to a 4:5 portrait
 * frame inside a dialog, then saves it as a JPEG in app storage and reports its file URI. Loading
 * and saving run on the IO dispatcher and write into Compose state. Each edit replaces the bitmap
 * state with a new transformed copy, so edits build on one another. The busy flag blocks
 * dismissing, cancelling and saving while a load or save is running.
 */
package ro.alrezo.weightcontrol

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun rotateBitmap(src: Bitmap, degrees: Float): Bitmap {
    val matrix = Matrix().apply { postRotate(degrees) }
    // Rotates around the origin over the whole source, so the result's bounds fit the turned
    // image; a 90° turn swaps width and height. The true flag turns on bitmap filtering.
    return Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
}

/**
 * Keeps the largest centered 4:5 region. For 1200x1000, the ratio 1.2 exceeds 0.8, so newW = 800
 * and x = 200, giving an 800x1000 crop. A narrower source trims the top and bottom equally
 * instead.
 */
private fun cropFourFive(src: Bitmap): Bitmap {
    val targetRatio = 4f / 5f
    val ratio = src.width.toFloat() / src.height.toFloat()
    return if (ratio > targetRatio) {
        // Stops a tiny source from producing a zero-width crop.
        val newW = (src.height * targetRatio).toInt().coerceAtLeast(1)
        val x = ((src.width - newW) / 2).coerceAtLeast(0)
        Bitmap.createBitmap(src, x, 0, newW, src.height)
    } else {
        val newH = (src.width / targetRatio).toInt().coerceAtLeast(1)
        val y = ((src.height - newH) / 2).coerceAtLeast(0)
        Bitmap.createBitmap(src, 0, y, src.width, newH)
    }
}

@Composable
fun PhotoEditDialog(
    sourceUri: Uri,
    label: String,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until decoding succeeds, and stays null if decoding fails.
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Starts true so the dialog cannot be dismissed before the first load finishes.
    var busy by remember { mutableStateOf(true) }
    var status by remember { mutableStateOf("") }

    // Keyed on sourceUri, so a new URI decodes again. A null stream or an undecodable image both
    // leave the bitmap null.
    LaunchedEffect(sourceUri) {
        bitmap = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                BitmapFactory.decodeStream(input)
            }
        }
        busy = false
        if (bitmap == null) status = "Imaginea nu a putut fi deschisă."
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Editează fotografia • $label") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // A local copy lets the null check smart-cast and gives each button the bitmap
                // currently on screen.
                val bmp = bitmap
                if (bmp != null) {
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = "Previzualizare",
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 220.dp, max = 420.dp),
                        contentScale = ContentScale.Fit
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each click rotates the bitmap being shown, so two clicks on ↻ 90° add up
                        // to 180°.
                        OutlinedButton(onClick = { bitmap = rotateBitmap(bmp, -90f) }, modifier = Modifier.weight(1f)) { Text("↺ 90°") }
                        OutlinedButton(onClick = { bitmap = rotateBitmap(bmp, 90f) }, modifier = Modifier.weight(1f)) { Text("↻ 90°") }
                        OutlinedButton(onClick = { bitmap = rotateBitmap(bmp, 180f) }, modifier = Modifier.weight(1f)) { Text("↻ 180°") }
                    }
                    // On an image that is already 4:5, the ratio is not greater than 0.8, so the
                    // else branch keeps about the full height.
                    OutlinedButton(onClick = { bitmap = cropFourFive(bmp); status = "Re-crop 4:5 aplicat." }, modifier = Modifier.fillMaxWidth()) { Text("Re-crop 4:5") }
                } else if (busy) {
                    // Shows only while the first load runs; after a failed load only the status
                    // text is left.
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                if (status.isNotBlank()) Text(status)
            }
        },
        confirmButton = {
            Button(
                enabled = bitmap != null && !busy,
                onClick = {
                    val bmp = bitmap ?: return@Button
                    busy = true
                    scope.launch {
                        // Any exception while writing goes to onFailure, which clears busy so the
                        // user can try again or cancel. After a success busy stays true.
                        runCatching {
                            withContext(Dispatchers.IO) {
                                val dir = File(context.filesDir, "progress_photos").apply { mkdirs() }
                                // The lowercased label plus a millisecond timestamp gives each
                                // save its own file name.
                                val out = File(dir, "${label.lowercase()}_${System.currentTimeMillis()}.jpg")
                                FileOutputStream(out).use { stream ->
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 95, stream)
                                }
                                Uri.fromFile(out).toString()
                            }
                        }.onSuccess(onSaved).onFailure {
                            status = "Eroare salvare: ${it.message ?: "necunoscută"}"
                            busy = false
                        }
                    }
                }
            ) { Text("Salvează crop-ul") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("Renunță") }
        }
    )
}
