/*
 * Launches MainActivity on a 411x891 dp screen with native graphics, so the decor view draws real
 * pixels into a bitmap. It waits for Compose to go idle, prints every text in the unmerged
 * semantics tree and writes the screen as a PNG. The test asserts nothing, so it passes whenever
 * launching, drawing and writing the file all succeed.
 */
package ro.alrezo.weightcontrol

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as the Android host would (Robolectric stands in for the device): launches
 * MainActivity, prints the texts of its first screen and saves a picture of it as target/start.png.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    /**
     * An empty compose rule is used because ActivityScenario launches the activity; the rule only
     * reaches its compositions.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            compose.waitForIdle()
            // The unmerged tree lists each text separately, even when a parent such as a button
            // merges its children's semantics.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().forEach { node -> node.config[SemanticsProperties.Text].forEach { println(it.text) } }
            val view = activity.window.decorView
            // The bitmap size is taken from the laid-out decor view, so it follows the qualifiers
            // in @Config.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and opening the stream fails if the
            // target directory does not exist.
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Ecranul salvat: target/start.png")
        }
    }
}
