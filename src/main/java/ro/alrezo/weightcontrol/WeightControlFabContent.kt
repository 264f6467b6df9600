/*
 * Shows a small fast-timer button stacked above an extended weight button, but only on certain
 * tabs. A click only sets its shared flag to true, and nothing here resets either flag.
 */
package ro.alrezo.weightcontrol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MonitorWeight
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class WeightControlFabContent(
    private val tab: MutableIntState,
    private val showFast: MutableState<Boolean>,
    private val showWeight: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Any other tab value, such as 1, emits nothing, so no buttons appear.
        if (tab.intValue == 0 || tab.intValue == 2 || tab.intValue == 3) {
            // End alignment lines the narrower small button up with the right edge of the wider
            // extended button, with 8dp between them.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.End
            ) {
                SmallFloatingActionButton(
                    onClick = { showFast.value = true }
                ) { Icon(Icons.Outlined.Timer, contentDescription = stringResource(R.string.fab_fast)) }
                // The icon has a null description because the visible text already names the
                // action.
                ExtendedFloatingActionButton(
                    onClick = { showWeight.value = true },
                    icon = { Icon(Icons.Outlined.MonitorWeight, contentDescription = null) },
                    text = { Text(stringResource(R.string.fab_weight)) }
                )
            }
        }
    }
}
