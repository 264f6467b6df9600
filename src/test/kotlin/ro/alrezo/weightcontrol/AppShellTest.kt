package ro.alrezo.weightcontrol

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * End-to-end UI tests of the main flows, each built the same way through AppTest. A test seeds or
 * leaves empty the stored state, launches the activity, types into fields found by label and
 * clicks by visible text. It then checks both the rendered text and the AppState that LocalStore
 * reads back. Photo and OCR tests feed activity results through Robolectric's shadow of the
 * activity, in place of a real picker or camera.
 */
class AppShellTest : AppTest() {
    private fun submitProfile() = click("Creează profilul")

    @Test
    fun firstRunCreatesProfileAndOpensHome() {
        launch()
        type("Nume complet", "Ana Pop")
        type("Vârstă (ani)", "34")
        type("Înălțime (cm)", "168")
        // The comma decimal is accepted and shown as 82.5; 82.5 − 70 gives the 12.5 kg remaining
        // checked below.
        type("Greutate actuală (kg)", "82,5")
        type("Greutate țintă (kg)", "70")
        click("18:6")
        submitProfile()
        compose.onNodeWithText("Salut, Ana Pop!").assertExists()
        compose.onNodeWithText("82.5 kg").assertExists()
        compose.onNodeWithText("Mai ai 12.5 kg până la țintă").assertExists()
        val s = saved()
        assertTrue(s.profileCompleted)
        assertEquals("18:6", s.fastingPlan)
        assertEquals(listOf(82.5), s.weights.map { it.weight })
    }

    @Test
    fun firstRunFormShowsOnlyTheFirstRefusal() {
        launch()
        submitProfile()
        compose.onNodeWithText("Introdu numele.").assertExists()
        type("Nume complet", "Ana")
        type("Vârstă (ani)", "11")
        submitProfile()
        compose.onNodeWithText("Vârsta trebuie să fie între 12 și 120 ani.").assertExists()
        assertFalse(saved().profileCompleted)
    }

    @Test
    fun weightFromTheFabIsSavedAndListedInDateOrder() {
        // The seeded entries are out of order (5,000,000 before 1,000,000), so the history must
        // sort by date: 80.0 at 1,000,000, then 81.0, then the new 79.4 stamped with the current
        // time.
        seed { copy(weights = listOf(WeightEntry(5_000_000L, 81.0), WeightEntry(1_000_000L, 80.0))) }
        launch()
        // The FAB label is searched in the unmerged tree, where its text is a node of its own.
        compose.onNodeWithText(app.getString(R.string.fab_weight), useUnmergedTree = true).performClick()
        click("Salvează")
        compose.onNodeWithText("Introdu un număr valid.").assertExists()
        type("Greutate (kg)", "79,4")
        click("Salvează")
        assertEquals(79.4, saved().weights.last().weight, 0.0)
        compose.onNodeWithText("79.4 kg").assertExists()
        tab("Istoric")
        // Every node whose text contains " kg" counts as a row, in screen order; the part before
        // "• " is dropped.
        val rows = compose.onAllNodes(hasText(" kg", substring = true)).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text.substringAfter("• ") }
        assertEquals(listOf("80.0 kg", "81.0 kg", "79.4 kg"), rows)
    }

    @Test
    fun fastFromTheFabTimerIsSaved() {
        seed()
        launch()
        compose.onNodeWithContentDescription(app.getString(R.string.fab_fast)).performClick()
        type("Ore de post", "18")
        // Toggling once turns the completion flag off, so the stored fast has completed false; the
        // plan test below leaves it alone and gets true.
        compose.onNode(isToggleable()).performClick()
        click("Salvează")
        assertEquals(listOf(FastEntry(saved().fasts[0].date, 18, false)), saved().fasts)
    }

    @Test
    fun fastingPlanAndDaysAreSavedAndAFastIsLogged() {
        seed()
        launch()
        tab("Fasting")
        click("20:4")
        // Sets the days slider straight to 6 through its semantics action, which the saved
        // weeklyFastDays of 6 confirms.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
        click("Salvează planul")
        assertEquals("20:4" to 6, saved().let { it.fastingPlan to it.weeklyFastDays })
        click("Înregistrează un fast")
        type("Ore de post", "16")
        click("Salvează")
        assertEquals(listOf(16 to true), saved().fasts.map { it.hours to it.completed })
        compose.onNodeWithText("1 fast-uri înregistrate, 1 finalizate").assertExists()
    }

    @Test
    fun waterAndMeasuresAreSaved() {
        seed()
        launch()
        tab("Wellness")
        click("+250 ml")
        click("+500 ml")
        compose.onNodeWithText("Azi: 750 ml").assertExists()
        click("Salvează măsurătorile")
        compose.onNodeWithText("Talia și abdomenul sunt obligatorii.").assertExists()
        type("Talie", "80")
        type("Abdomen", "91,5")
        type("Șold (opțional)", "100")
        click("Salvează măsurătorile")
        val s = saved()
        assertEquals(listOf(250, 500), s.water.map { it.ml })
        // The date is copied from the stored entry because it is taken at save time; the two blank
        // optional fields come back as 0.0.
        assertEquals(MeasureEntry(s.measures[0].date, 80.0, 91.5, 100.0, 0.0, 0.0), s.measures.single())
    }

    @Test
    fun pickedPhotoIsRotatedCroppedAndSaved() {
        seed()
        val source = File(app.cacheDir, "pick.png")
        // A 100×200 source image, so the rotate and crop below have known sizes to check.
        source.outputStream().use { Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        launch().onActivity { activity ->
            tab("Wellness")
            click("After")
            click("Galerie")
            // Robolectric records the picker intent in place of starting it; receiveResult then
            // answers it with the file's Uri.
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        }
        waitFor("Re-crop 4:5")
        click("↻ 90°")
        click("Re-crop 4:5")
        click("Salvează crop-ul")
        // The cropped image is written off the main thread, so the test polls the store.
        waitUntil { saved().photos.isNotEmpty() }
        val photo = saved().photos.single()
        assertEquals("After", photo.label)
        val file = File(Uri.parse(photo.uri).path!!)
        assertEquals("progress_photos", file.parentFile!!.name)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        file.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
        // Rotating 100×200 by 90° gives 200×100; the largest 4:5 crop of that is 80 wide by 100
        // high.
        assertEquals(80 to 100, bounds.outWidth to bounds.outHeight)
        compose.onNodeWithText("1 fotografii salvate").assertExists()

        lateinit var shot: Uri
        scenarios.single().onActivity { activity ->
            click("Cameră")
            val request = shadowOf(activity).nextStartedActivityForResult
            // The camera intent carries the Uri the app made for the shot, and the test writes a
            // 120×150 JPEG into it before reporting success.
            shot = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            app.contentResolver.openOutputStream(shot)!!.use { Bitmap.createBitmap(120, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        }
        // Confirms the shot went through a content Uri into the cache's camera folder, as
        // newCameraUri builds it.
        assertEquals("content" to "camera", shot.scheme to File(shot.path!!).parentFile!!.name)
        waitFor("Re-crop 4:5")
        click("Salvează crop-ul")
        waitUntil { saved().photos.size == 2 }
        compose.onNodeWithText("2 fotografii salvate").assertExists()
    }

    @Test
    fun chartsNeedTwoWeighingsAndShowTheirRange() {
        seed()
        launch()
        tab("Grafice")
        compose.onNodeWithText("Adaugă cel puțin două cântăriri pentru grafic.").assertExists()
        compose.onNodeWithText(app.getString(R.string.fab_weight), useUnmergedTree = true).performClick()
        type("Greutate (kg)", "78.6")
        click("Salvează")
        // The seeded 80.0 plus the new 78.6 make the two weighings needed, and they bound the
        // range.
        compose.onNodeWithText("Minim 78.6 kg • Maxim 80.0 kg").assertExists()
    }

    @Test
    fun ocrReportsAnImageThatCannotBeOpened() {
        seed()
        launch().onActivity { activity ->
            tab("OCR")
            click("Selectează imagine din telefon")
            val request = shadowOf(activity).nextStartedActivityForResult
            // The file is never created, so opening the chosen image fails and the error screen
            // offers a rerun.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "lipsa.jpg"))))
        }
        waitFor("Imaginea nu poate fi deschisă")
        compose.onNodeWithText("Rulează din nou OCR").assertExists()
    }

    @Test
    fun pinLockRefusesAWrongPinAndOpensWithTheSavedOne() {
        // A stored PIN puts the lock screen in front of home; with biometrics enabled it also
        // shows the biometric option.
        seed { copy(pinCode = "2468", biometricEnabled = true) }
        launch()
        compose.onNodeWithText("Deblocare biometrică").assertExists()
        type("PIN", "1357")
        click("Deblochează")
        compose.onNodeWithText("PIN greșit.").assertExists()
        type("PIN", "2468")
        click("Deblochează")
        compose.onNodeWithText("Salut, Ana!").assertExists()
    }
}
