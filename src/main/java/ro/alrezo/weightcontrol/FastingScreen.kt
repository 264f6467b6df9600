package ro.alrezo.weightcontrol

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
internal fun FastingButtonLabel() { Text("Salvează planul") }

/** Plan chips and days (saved through onPlan), and fasts logged through onFast. */
@Composable
fun FastingScreen(state: AppState, onPlan: (String, Int) -> Unit, onFast: (Int, Boolean) -> Unit) {
    val context = LocalContext.current
    val store = remember { LocalStore(context) }
    val days = remember(state.weeklyFastDays) { mutableIntStateOf(state.weeklyFastDays) }
    val selected = remember(state.fastingPlan) { mutableStateOf(state.fastingPlan) }
    val local = remember(state) { mutableStateOf(state) }
    var showFast by remember { mutableStateOf(false) }
    val planCard = FastingItemContent(days, onPlan, selected, store, local)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text("Fasting", style = MaterialTheme.typography.headlineMedium) }
        item {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                fastingPlans.forEach { p -> FilterChip(selected.value == p, { selected.value = p }, label = { Text(p) }) }
            }
        }
        item { with(planCard) { invoke() } }
        item { OutlinedButton(onClick = { showFast = true }, modifier = Modifier.fillMaxWidth()) { Text("Înregistrează un fast") } }
        item { Text("${state.fasts.size} fast-uri înregistrate, ${state.fasts.count { it.completed }} finalizate") }
    }
    if (showFast) EntryDialog("Fast nou", "Ore de post", fast = true, onDismiss = { showFast = false }) { hours, completed ->
        onFast(hours.toInt(), completed)
        showFast = false
    }
}
