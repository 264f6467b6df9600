/*
 * Base class for the Robolectric UI tests: it starts MainActivity over state written through
 * LocalStore and finds nodes by their visible text. saved and seed read and write the same store
 * as the app, so a test can set up data before launch and check it afterwards. Every launched
 * scenario is kept in a list, and close runs after each test so no activity outlives it.
 */
package ro.alrezo.weightcontrol

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts MainActivity as the app runs, over a state saved beforehand, and drives it by its texts.
 * No screen-size qualifier: with one, Robolectric never idles a dialog holding a text field. The
 * app's coroutines run on the main looper, as on a phone; the test's default dispatcher would
 * resume them on background threads, where a dialog can miss the state they write.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Reads the store afresh on every call, so it shows what the app last wrote.
     */
    fun saved(): AppState = LocalStore(app).load()

    /** A finished profile (Ana, 80 kg towards 70 kg) with the given changes, saved as the app would. */
    fun seed(edit: AppState.() -> AppState = { this }): AppState =
        saved().copy(profileCompleted = true, name = "Ana", age = 30, heightCm = 170.0, startWeight = 80.0, targetWeight = 70.0,
            weights = listOf(WeightEntry(1_000_000L, 80.0)), updatedAt = 1_000_000L).edit().also { LocalStore(app).save(it) }

    /**
     * Lets the after-test close, and restart, reach every activity started during the test.
     */
    val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenarios += it; compose.waitForIdle() }

    /** A cold start: the running activity is closed and a new one started over what was saved. */
    fun restart(): ActivityScenario<MainActivity> {
        close()
        return launch()
    }

    /**
     * The list is cleared so that a later close, for example after restart, does not close the
     * same scenarios twice.
     */
    @After fun close() = scenarios.forEach { it.close() }.also { scenarios.clear() }

    /**
     * Requiring the Selected property picks the tab itself over other text that matches, such as a
     * screen title with the same word.
     */
    fun tab(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).tap()

    /** Scrolls the screen's lazy list to the node first. */
    fun scrolled(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        return compose.onNode(matcher)
    }

    /** Clicks through the node's click action, wherever it lies on the small default screen. */
    fun click(text: String) = compose.onNodeWithText(text).tap()

    /**
     * The semantic click action works even on nodes outside the visible area, where a touch
     * gesture would miss.
     */
    fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * hasSetTextAction keeps the match to editable fields whose label merges into the node; the
     * whole content is replaced, not appended.
     */
    fun type(label: String, text: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)

    /** Waits for work that ends off the main thread (network, image files), idling the main looper each round. */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(15_000) {
        // Idling inside the poll lets main-looper callbacks run between checks; after 15 seconds
        // the wait fails the test.
        compose.waitForIdle()
        condition()
    }

    fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}
