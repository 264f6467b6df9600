/*
 * Checks stateToJson and stateFromJson. A full state must survive conversion to JSON text and
 * back, and stateFromJson must merge a partial object over a fallback state.
 */
package ro.alrezo.weightcontrol

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class StateJsonTest {
    /**
     * Every field holds a value that differs from the fallback below, so a field the JSON drops or
     * misreads makes the round trip fail.
     */
    private val state = AppState(
        true, "Ana", "ana@test.ro", 30, "Feminin", "lactoză", 168.0, 82.5, 70.0, "18:6", 4,
        listOf(WeightEntry(1L, 82.5), WeightEntry(2L, 81.9)), listOf(FastEntry(3L, 16, false)), listOf(WaterEntry(4L, 250)),
        listOf(MeasureEntry(5L, 80.0, 91.5, 100.0, 95.0, 55.0)), listOf(PhotoEntry(6L, "Before", "cloud://ab")),
        78.0, null, 7L, 18, true, false, 9, 21, "1234", true, true,
        "https://cloud.test", "ana@test.ro", "tok", 7L, true, 8L, "Sincronizat", "device-1", 9L
    )

    @Test
    fun everyFieldRoundTripsThroughTheCloudJson() {
        val other = AppState(
            false, "", "", 0, "", "", 0.0, 0.0, 0.0, "16:8", 5, emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
            null, 1.0, null, 16, false, true, 10, 20, null, false, false, "", "", "", 0L, false, 0L, "Nesincronizat", "device-2", 0L
        )
        // Going through toString() and parsing again tests the actual text form rather than the
        // JSONObject in memory.
        assertEquals(state, stateFromJson(JSONObject(stateToJson(state).toString()), other))
    }

    @Test
    fun missingKeysKeepTheFallbackAndExplicitNullsClear() {
        // Keys that are absent keep the fallback's values. An explicit null clears the nullable
        // milestone1 and pinCode, but a null weights list leaves the fallback's weights unchanged.
        val json = JSONObject().put("name", "Ioana").put("weights", JSONObject.NULL).put("milestone1", JSONObject.NULL).put("pinCode", JSONObject.NULL)
        val merged = stateFromJson(json, state)
        assertEquals(state.copy(name = "Ioana", milestone1 = null, pinCode = null), merged)
    }
}
