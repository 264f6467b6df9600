/*
 * Shows a card in a lazy list item where the user picks how many fasting days per week to plan,
 * then commits that number along with the selected plan. The slider writes straight into the
 * shared days state. The button reads days and selected, reports them through onPlanChange, copies
 * them into the app state and saves that state through the store.
 */
package ro.alrezo.weightcontrol

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * All state holders come from the caller, so changes made here show up wherever the caller reads
 * them.
 */
internal class FastingItemContent(
    private val days: MutableIntState,
    private val onPlanChange: (String, Int) -> Unit,
    private val selected: MutableState<String>,
    private val store: LocalStore,
    private val localState: MutableState<AppState>,
) {
    /**
     * Being an extension on LazyItemScope, this can only be called with a lazy item scope as
     * receiver.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
                    ElevatedCard(shape = RoundedCornerShape(24.dp)) {
                        Column(Modifier.padding(18.dp)) {
                            Text("Zile planificate pe săptămână", fontWeight = FontWeight.Bold)
                            // Reading days here makes this label recompose as the slider moves.
                            Text("${days.intValue} zile", fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                            // steps = 5 adds five interior stops to the two ends of 1..7, so the
                            // slider snaps to exactly seven whole-day positions. The value is
                            // rounded to the nearest whole day and clamped to 1..7 before it is stored.
                            Slider(
                                value = days.intValue.toFloat(),
                                onValueChange = { value: Float -> days.intValue = value.roundToInt().coerceIn(1, 7) },
                                valueRange = 1f..7f,
                                steps = 5
                            )
                            // Slider moves alone are never saved; only a click persists them. save
                            // runs after localState is replaced, so it stores the copy holding the
                            // new plan and day count. Saving first would persist the previous
                            // values.
                            Button(
                                onClick = {
                                    onPlanChange(selected.value, days.intValue)
                                    localState.value = localState.value.copy(fastingPlan = selected.value, weeklyFastDays = days.intValue)
                                    store.save(localState.value)
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) { FastingButtonLabel() }
                        }
                    }
    }
}
