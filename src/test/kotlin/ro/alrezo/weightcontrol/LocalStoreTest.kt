/*
 * Robolectric tests that write raw values straight into the "weight_control_v11" shared
 * preferences and then check what LocalStore.load makes of them: when an older profile counts as
 * finished, how the delimited record lists are parsed and sorted, and how photo text fields come
 * back after a save. Every check builds a new LocalStore, so each load reads the preferences
 * afresh rather than reusing an earlier result.
 */
package ro.alrezo.weightcontrol

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is the same preferences file LocalStore reads; commit() writes synchronously, so the
     * values are already there when load() runs.
     */
    private val prefs = context.getSharedPreferences("weight_control_v11", Context.MODE_PRIVATE)

    @Test
    fun anOlderInstallWithANameAndStartWeightCountsAsAFinishedProfile() {
        prefs.edit().putString("name", "Utilizator").putFloat("startWeight", 80f).commit()
        // The name "Utilizator" with a start weight does not count as finished, and that name
        // loads as empty; changing only the name to "Maria" makes the same start weight count.
        assertEquals(false to "", LocalStore(context).load().let { it.profileCompleted to it.name })
        prefs.edit().putString("name", "Maria").commit()
        assertTrue(LocalStore(context).load().profileCompleted)
    }

    @Test
    fun recordsAreReadBackSortedWithBadOnesSkippedAndShortMeasuresFilled() {
        // Records are separated by ';' and fields by ','. "abc" has no usable fields, and "yes" is
        // not taken as a boolean flag.
        prefs.edit()
            .putString("weights", "2,81.0;abc;1,80.0")
            .putString("fasts", "3,16,yes;4,18,false")
            .putString("measures", "5,80.0,91.5")
            .commit()
        val s = LocalStore(context).load()
        // The weights were stored out of order (2 before 1) and come back sorted by their first
        // field.
        assertEquals(listOf(WeightEntry(1, 80.0), WeightEntry(2, 81.0)), s.weights)
        assertEquals(listOf(FastEntry(4, 18, false)), s.fasts)
        // Only two numbers were stored for this measure, so the expected entry relies on
        // MeasureEntry's constructor defaults for the rest.
        assertEquals(listOf(MeasureEntry(5, 80.0, 91.5)), s.measures)
        assertFalse(s.profileCompleted)
    }

    @Test
    fun photoLabelsAndUrisKeepTheirThreeFieldsThroughSave() {
        val store = LocalStore(context)
        store.save(store.load().copy(photos = listOf(PhotoEntry(6, "Before|1;2", "file:///a|b.jpg"))))
        assertEquals(listOf(PhotoEntry(6, "Before 1 2", "file:///ab.jpg")), LocalStore(context).load().photos)
    }
}
