/*
 * Compose UI tests for the Settings tab, built on the AppTest helpers. Each test seeds a stored
 * state, opens Settings, finds widgets by their Romanian labels, scrolls to them and types or
 * taps, then checks the persisted state through saved(). Side effects are checked through
 * Robolectric shadows of the alarm and notification services and of the activity. The areas
 * covered are PIN locking, the water reminder alarm, dark mode, the three data-clearing buttons
 * and the feedback mail.
 */
package ro.alrezo.weightcontrol

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    /**
     * This returns the scenario from launch(), so a test can still capture the activity after the
     * tab is opened.
     */
    private fun openSettings() = launch().also { tab("Setări") }

    /** The switch in the card that shows the text; the water and fasting switches share one card. */
    private fun switch(beside: String, index: Int = 0) = compose.onAllNodes(isToggleable() and hasAnySibling(hasText(beside)))[index]

    @Test
    fun aSavedPinOfFourToSixDigitsLocksTheNextStart() {
        seed()
        openSettings()
        type("PIN local", "123")
        click("Salvează PIN")
        // A three-digit PIN is rejected, so nothing is stored.
        assertNull(saved().pinCode)
        type("PIN local", "12a3456789")
        click("Salvează PIN")
        compose.onNodeWithText("PIN salvat.").assertExists()
        // From "12a3456789" the letter is dropped and only the first six digits are kept:
        // 1,2,3,4,5,6.
        assertEquals("123456", saved().pinCode)
        restart()
        // After a restart with a saved PIN, the app opens on the PIN entry screen.
        compose.onNodeWithText("Introdu PIN-ul").assertExists()
    }

    @Test
    fun waterReminderIsScheduledAtTheClampedHourPostsAndIsCancelled() {
        seed()
        lateinit var activity: Activity
        openSettings().onActivity { activity = it }
        scrolled(hasText("Ora hidratare (0-23)"))
        // The hour field takes 45, but enabling the switch stores 23, so out-of-range hours are
        // clamped to the 0-23 range shown in the label.
        type("Ora hidratare (0-23)", "45")
        switch("Hidratare").tap()
        assertEquals(true to 23, saved().let { it.waterReminderEnabled to it.waterReminderHour })
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        // The repeating daily alarm fires at exactly 23:00 and later than now, so today's hour is
        // moved to tomorrow if it has already passed.
        assertEquals(23 to 0, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        // Turning the reminder on also requests the notification permission from the activity.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // Sending the alarm's own PendingIntent to the receiver shows what the alarm would post.
        ReminderReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Reminder hidratare", shadowOf(posted).contentTitle)
        assertEquals("Nu uita să bei apă.", shadowOf(posted).contentText)

        // A second tap cancels the scheduled alarm and clears the stored flag.
        switch("Hidratare").tap()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(saved().waterReminderEnabled)
    }

    @Test
    fun darkModeSurvivesARestart() {
        seed()
        openSettings()
        switch("Mod întunecat").tap()
        assertTrue(saved().darkMode)
        restart()
        tab("Setări")
        // The switch is on again after the restart, so its state comes from storage and not from
        // memory.
        switch("Mod întunecat").assertIsOn()
    }

    @Test
    fun clearingFastsThenProgressKeepsTheProfileAndClearingAllBringsBackTheFirstRunForm() {
        // The extra weight, water and fast entries share one timestamp, which lets each clear
        // button be checked against the entries it should leave alone.
        seed { copy(weights = weights + WeightEntry(2_000_000L, 78.0), water = listOf(WaterEntry(2_000_000L, 250)), fasts = listOf(FastEntry(2_000_000L, 16, true))) }
        openSettings()
        scrolled(hasText("Șterge istoricul de fasting"))
        click("Șterge istoricul de fasting")
        // Clearing fasts empties only the fasts; both weights remain.
        assertEquals(emptyList<FastEntry>() to 2, saved().let { it.fasts to it.weights.size })
        scrolled(hasText("Șterge progresul, păstrează profilul"))
        click("Șterge progresul, păstrează profilul")
        val kept = saved()
        assertEquals("Ana", kept.name)
        // Resetting progress removes the added 78.0 weight and the water but keeps the name and
        // the 80.0 entry.
        assertEquals(listOf(80.0), kept.weights.map { it.weight })
        assertTrue(kept.water.isEmpty())
        click("Șterge toate datele")
        compose.onNodeWithText("Bine ai venit în ", substring = true).assertExists()
        // Clearing everything shows the welcome form again and marks the profile as not finished.
        assertFalse(saved().profileCompleted)
    }

    @Test
    fun feedbackOpensAMailWithTheRatingInItsSubject() {
        seed()
        lateinit var activity: Activity
        openSettings().onActivity { activity = it }
        scrolled(hasText("Trimite feedback"))
        // The third star gives a rating of 3.
        compose.onAllNodesWithText("★")[2].tap()
        // Sending stays disabled until the consent toggle is switched on.
        compose.onNodeWithText("Trimite feedback").assertIsNotEnabled()
        compose.onNode(isToggleable() and hasAnySibling(hasText("Sunt de acord", substring = true))).tap()
        click("Trimite feedback")
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        val subject = mail.getStringExtra(Intent.EXTRA_SUBJECT)!!
        // The rating ends up at the end of the mail subject as " - 3/5".
        assertTrue(subject, subject.startsWith("Feedback ") && subject.endsWith(" - 3/5"))
    }
}
