package ro.alrezo.weightcontrol

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

internal fun kg(value: Double) = String.format(Locale.US, "%.1f kg", value)
internal fun dateText(millis: Long): String = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(millis))

@Composable
fun HomeScreen(state: AppState) {
    val current = state.weights.maxByOrNull { it.date }?.weight ?: state.startWeight
    Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Salut, ${state.name}!", style = MaterialTheme.typography.headlineMedium)
        ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Greutate actuală", fontWeight = FontWeight.Bold)
                Text(kg(current), fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
                Text("Start: ${kg(state.startWeight)} • Țintă: ${kg(state.targetWeight)}")
                Text("Mai ai ${kg(abs(current - state.targetWeight))} până la țintă")
            }
        }
        Text("Plan de fasting: ${state.fastingPlan}, ${state.weeklyFastDays} zile pe săptămână", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun ChartsScreen(state: AppState) {
    val weights = state.weights.sortedWith(WeightEntryDateComparator())
    val lineColor = MaterialTheme.colorScheme.primary
    Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Evoluția greutății", style = MaterialTheme.typography.headlineMedium)
        if (weights.size < 2) {
            Text("Adaugă cel puțin două cântăriri pentru grafic.")
        } else {
            val low = weights.minOf { it.weight }
            val high = weights.maxOf { it.weight }
            Text("Minim ${kg(low)} • Maxim ${kg(high)}")
            Canvas(Modifier.fillMaxWidth().height(240.dp)) {
                val first = weights.first().date
                val spanX = (weights.last().date - first).coerceAtLeast(1L).toFloat()
                val spanY = (high - low).coerceAtLeast(0.1).toFloat()
                val path = Path()
                weights.forEachIndexed { i, w ->
                    val point = Offset(size.width * (w.date - first) / spanX, size.height * (1f - (w.weight - low).toFloat() / spanY))
                    if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
                    drawCircle(lineColor, 5.dp.toPx(), point)
                }
                drawPath(path, lineColor, style = Stroke(3.dp.toPx()))
            }
        }
    }
}

@Composable
fun HistoryScreen(state: AppState) {
    val sections = listOf(
        "Greutate" to state.weights.sortedWith(WeightEntryDateComparator()).map { "${dateText(it.date)} • ${kg(it.weight)}" },
        "Fasting" to state.fasts.map { "${dateText(it.date)} • ${it.hours} h • ${if (it.completed) "finalizat" else "întrerupt"}" },
        "Apă" to state.water.map { "${dateText(it.date)} • ${it.ml} ml" },
        "Măsurători" to state.measures.map { "${dateText(it.date)} • talie ${it.waistCm} • abdomen ${it.abdomenCm} • șold ${it.hipsCm} • piept ${it.chestCm} • coapsă ${it.thighCm} cm" },
        "Fotografii" to state.photos.map { "${dateText(it.date)} • ${it.label}" }
    )
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { Text("Istoric", style = MaterialTheme.typography.headlineMedium) }
        sections.forEach { (title, rows) ->
            item { Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp)) }
            items(rows) { Text(it) }
        }
    }
}
