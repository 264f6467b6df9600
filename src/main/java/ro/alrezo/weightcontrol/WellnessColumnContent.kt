/*
 * Renders the progress-photo section of a column: a row of label chips, buttons that open the
 * gallery picker or the camera, and a count of saved photos. The chosen label and the camera
 * target are held in MutableState objects owned by the caller. This code only writes them and
 * starts the launchers, and it does not handle the launchers' results. The photo count is re-read
 * from state.photos whenever the section recomposes.
 */
package ro.alrezo.weightcontrol

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.WellnessColumnContent(
    state: AppState,
    photoLabel: MutableState<String>,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraUri: MutableState<Uri?>
) {
    Column(Modifier.padding(18.dp)) {
        Text("Before / After", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Adaugă fotografii de progres și etichetează-le.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(10.dp))
        // Only one chip can be selected, because each compares itself with the single photoLabel
        // string; tapping Progress overwrites Before, so Before deselects. Horizontal scrolling
        // keeps all three chips reachable on narrow screens.
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("Before", "Progress", "After").forEach { label -> FilterChip(selected = photoLabel.value == label, onClick = { photoLabel.value = label }, label = { Text(label) }) }
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { launcher.launch(arrayOf("image/*")) }, modifier = Modifier.weight(1f)) { PhotoGalleryButtonContent() }
            // If newCameraUri yields null, cameraUri becomes null and the camera is not launched.
            OutlinedButton(onClick = {
                // Store the new capture target first, then launch the camera with it
                cameraUri.value = newCameraUri(context)
                cameraUri.value?.let { cameraLauncher.launch(it) }
            }, modifier = Modifier.weight(1f)) { PhotoCameraButtonContent() }
        }
        // The count appears only when at least one photo exists; an empty list adds nothing below
        // the buttons.
        if (state.photos.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text("${state.photos.size} fotografii salvate", fontWeight = FontWeight.Bold)
        }
    }
}
