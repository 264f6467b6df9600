/*
 * Shows a feedback form inside a card, with a 1 to 5 star rating, four free-text questions and a
 * consent checkbox, all held as local Compose state. The send button reads that state and builds a
 * plain-text report with the device's Android release, manufacturer and model. It hands the report
 * to an email app through an Intent, then shows a line of text saying whether an email app opened.
 */
package ro.alrezo.weightcontrol

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun FeedbackCard()
{
    // Starts at 5, so all five stars show filled at first. Only the star buttons change it, so it
    // stays between 1 and 5. Plain remember keeps it across recompositions but resets it when the
    // activity is recreated.
    var rating by remember { mutableIntStateOf(5) }

    // Empty answers are allowed: each blank field is sent as "-" in the report.
    var liked by remember { mutableStateOf("") }
    var improve by remember { mutableStateOf("") }
    var request by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf("") }
    // Stays false until the user ticks the box, and the send button is enabled only while it is
    // true.
    var consent by remember { mutableStateOf(false) }

    // Empty until the first send attempt, which hides the status line below.
    var status by remember { mutableStateOf("") }

    val context = LocalContext.current

    ElevatedCard(
        shape = RoundedCornerShape(22.dp)
    )
    {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        )
        {
            Text(
                "Feedback",
                style = MaterialTheme.typography.titleLarge
            )

            Text("Ajută-ne să îmbunătățim Weight Control PRO.")

            Row {
                // The index runs from 0 to 4, so the star values run from 1 to 5. A star is filled
                // when its value is at most the rating. For example, with rating 3, stars 1 to 3
                // are filled and stars 4 and 5 are hollow, and tapping the second star sets the
                // rating to 2.
                repeat(5) { index ->
                    val value = index + 1

                    TextButton(
                        onClick = { rating = value }
                    )
                    {
                        Text(
                            if (value <= rating) {
                                "★"
                            } else {
                                "☆"
                            }
                        )
                    }
                }
            }

            OutlinedTextField(
                value = liked,
                onValueChange = { liked = it },
                label = { Text("Ce ți-a plăcut?") },
                modifier = Modifier.fillMaxWidth()
            )

            OutlinedTextField(
                value = improve,
                onValueChange = { improve = it },
                label = { Text("Ce ai îmbunătăți?") },
                modifier = Modifier.fillMaxWidth()
            )

            OutlinedTextField(
                value = request,
                onValueChange = { request = it },
                label = { Text("Ce funcție ai dori?") },
                modifier = Modifier.fillMaxWidth()
            )

            OutlinedTextField(
                value = problem,
                onValueChange = { problem = it },
                label = { Text("Întâmpini probleme?") },
                modifier = Modifier.fillMaxWidth()
            )

            Row {
                Checkbox(
                    checked = consent,
                    onCheckedChange = { consent = it }
                )

                Text(
                    "Sunt de acord ca feedback-ul să fie folosit pentru îmbunătățirea aplicației."
                )
            }

            // The report is built only at click time, so it uses the latest state. trimIndent
            // strips the indentation shared by the template lines, so the email body starts at the
            // left margin.
            Button(
                onClick = {
                    val feedbackText =
                        """
                        FEEDBACK WEIGHT CONTROL PRO

                        Evaluare: $rating/5
                        Ce îmi place:
                        ${liked.ifBlank { "-" }}

                        Ce aș îmbunătăți:
                        ${improve.ifBlank { "-" }}

                        Funcție nouă:
                        ${request.ifBlank { "-" }}

                        Problemă:
                        ${problem.ifBlank { "-" }}

                        Aplicație: Weight Control PRO 2.0.3
                        Android: ${Build.VERSION.RELEASE}
                        Telefon: ${Build.MANUFACTURER} ${Build.MODEL}
                        """.trimIndent()

                    val intent = Intent(Intent.ACTION_SENDTO).apply {
                        // ACTION_SENDTO with a mailto URI limits the apps that can handle the
                        // intent to email clients. The subject repeats the rating, for example "-
                        // 4/5".
                        data = Uri.parse("mailto:feedback@app.example")
                        putExtra(
                            Intent.EXTRA_SUBJECT,
                            "Feedback Weight Control PRO - $rating/5"
                        )
                        putExtra(Intent.EXTRA_TEXT, feedbackText)
                    }

                    try {
                        // startActivity throws when no app can handle the intent. Catching
                        // Throwable turns that into a status message instead of a crash.
                        context.startActivity(intent)
                        status = "S-a deschis aplicația de email."
                    } catch (_: Throwable) {
                        status = "Nu există o aplicație de email configurată."
                    }
                },
                enabled = consent,
                modifier = Modifier.fillMaxWidth()
            )
            {
                Text("Trimite feedback")
            }

            // Shows the result of the latest send attempt. Each new attempt overwrites the
            // message.
            if (status.isNotBlank())
            {
                Text(status)
            }
        }
    }
}
