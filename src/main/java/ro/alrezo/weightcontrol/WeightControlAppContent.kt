/*
 * Shows the screen for the selected tab inside the scaffold padding and turns each screen's
 * callbacks into AppState updates. Most callbacks build a new state with copy, stamp new entries
 * with System.currentTimeMillis(), assign it and then save it, so the store receives the updated
 * value. The reset callback instead cancels reminders and restores defaults, with no save here.
 */
package ro.alrezo.weightcontrol

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Scaffold content: shows the screen for the selected tab and persists every change through the store.
@Composable
internal fun WeightControlAppContent(
    store: LocalStore,
    context: Context,
    tab: MutableIntState,
    state: MutableState<AppState>,
    dark: MutableState<Boolean>,
    unlocked: MutableState<Boolean>,
    paddingValues: PaddingValues
) {
        Box(Modifier.padding(paddingValues).fillMaxSize(), contentAlignment = Alignment.TopStart) {
          // Indices 0 to 5 pick fixed screens; any other value, negative ones included, falls
          // through to Settings.
          when (tab.intValue) {
            0 -> HomeScreen(state.value)
            // The first callback sets the fasting plan and weekly goal; the second appends a fast
            // of h hours with its ok flag.
            1 -> FastingScreen(
              state.value,
              { plan, goal -> state.value = state.value.copy(fastingPlan = plan, weeklyFastDays = goal); store.save(state.value) },
              { h, ok -> state.value = state.value.copy(fasts = state.value.fasts + FastEntry(System.currentTimeMillis(), h, ok)); store.save(state.value) }
            )
            2 -> ChartsScreen(state.value)
            3 -> HistoryScreen(state.value)
            // Each + builds a new list, so copy yields a distinct AppState whose assignment
            // recomposes readers of state.
            4 -> WellnessScreen(
              state.value,
              { ml -> state.value = state.value.copy(water = state.value.water + WaterEntry(System.currentTimeMillis(), ml)); store.save(state.value) },
              { w, a, h, c, t -> state.value = state.value.copy(measures = state.value.measures + MeasureEntry(System.currentTimeMillis(), w, a, h, c, t)); store.save(state.value) },
              { label, uri -> state.value = state.value.copy(photos = state.value.photos + PhotoEntry(System.currentTimeMillis(), label, uri)); store.save(state.value) }
            )
            5 -> OcrScreen()
            else -> SettingsScreen(
              state.value, dark.value,
              { v -> dark.value = v; state.value = state.value.copy(darkMode = v, updatedAt = System.currentTimeMillis()); store.save(state.value) },
              { n -> state.value = n; store.save(state.value) },
              { n ->
                cancelReminder(context, 1001); cancelReminder(context, 1002)
                // Reminder ids 1001 and 1002 are cancelled first, then the new state is installed,
                // dark mode is turned off, the app is unlocked and Home is selected.
                state.value = n; dark.value = false
                unlocked.value = true; tab.intValue = 0
              }
            )
          }
        }
}
