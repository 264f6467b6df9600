/*
 * Persists the app's whole state in one private SharedPreferences file and rebuilds it on demand.
 * `load` reads every scalar key with a default and parses five history lists that `save` flattens
 * into delimited strings. `save` writes every field in one editor batch. The clearing methods
 * derive a reduced state from the one passed in, save it, and return it. `clearAll` also deletes
 * the exported and photo folders under the app's internal storage.
 */
package ro.alrezo.weightcontrol

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.UUID

class LocalStore(private val context: Context) {
    /**
     * Every key read or written below lives in this one file, so `clearAll` wipes them all with a
     * single `clear`.
     */
    private val p = context.getSharedPreferences("weight_control_v11", Context.MODE_PRIVATE)

    /**
     * Records are "date,weight" joined by ";". A missing key gives "", which splits into one empty
     * piece that fails to parse, so the result is an empty list. For example
     * "1600,81.0;bad;1500,82.5" yields two entries, sorted with 1500 first.
     */
    private fun readWeights(): List<WeightEntry> = p.getString("weights", "").orEmpty().split(";").mapNotNull {
        val a = it.split(","); val d = a.getOrNull(0)?.toLongOrNull(); val w = a.getOrNull(1)?.toDoubleOrNull()
        if (d != null && w != null) WeightEntry(d, w) else null
    }.sortedBy { it.date }

    private fun readFasts(): List<FastEntry> = p.getString("fasts", "").orEmpty().split(";").mapNotNull {
        // `toBooleanStrictOrNull` accepts only "true" or "false", so a record whose third field is
        // anything else is dropped.
        val a = it.split(","); val d = a.getOrNull(0)?.toLongOrNull(); val h = a.getOrNull(1)?.toIntOrNull(); val c = a.getOrNull(2)?.toBooleanStrictOrNull()
        if (d != null && h != null && c != null) FastEntry(d, h, c) else null
    }.sortedBy { it.date }

    private fun readWater(): List<WaterEntry> = p.getString("water", "").orEmpty().split(";").mapNotNull {
        val a = it.split(","); val d = a.getOrNull(0)?.toLongOrNull(); val ml = a.getOrNull(1)?.toIntOrNull()
        if (d != null && ml != null) WaterEntry(d, ml) else null
    }.sortedBy { it.date }

    private fun readMeasures(): List<MeasureEntry> = p.getString("measures", "").orEmpty().split(";").mapNotNull {
        val a = it.split(",")
        val d = a.getOrNull(0)?.toLongOrNull()
        val waist = a.getOrNull(1)?.toDoubleOrNull()
        val abdomen = a.getOrNull(2)?.toDoubleOrNull()
        // Only date, waist and abdomen are required. Hips, chest and thigh fall back to 0.0 when
        // absent, so a record of just "d,80,90" still loads.
        val hips = a.getOrNull(3)?.toDoubleOrNull() ?: 0.0
        val chest = a.getOrNull(4)?.toDoubleOrNull() ?: 0.0
        val thigh = a.getOrNull(5)?.toDoubleOrNull() ?: 0.0
        if (d != null && waist != null && abdomen != null) MeasureEntry(d, waist, abdomen, hips, chest, thigh) else null
    }.sortedBy { it.date }

    private fun readPhotos(): List<PhotoEntry> = p.getString("photos", "").orEmpty().split(";").mapNotNull {
        // Photo records use "|" rather than "," so that commas in labels or URIs do not split
        // fields. Save removes "|" from both to keep three fields, and ";" from labels.
        val a = it.split("|")
        val d = a.getOrNull(0)?.toLongOrNull(); val label = a.getOrNull(1); val uri = a.getOrNull(2)
        if (d != null && label != null && uri != null) PhotoEntry(d, label, uri) else null
    }.sortedBy { it.date }

    /**
     * Parse failures never throw here. Malformed list records are skipped and missing scalars take
     * their defaults.
     */
    fun load(): AppState {
        val rawName = p.getString("name", "").orEmpty()
        // Weights and height are stored as Float and widened back to Double on read.
        val rawStartWeight = p.getFloat("startWeight", 0f).toDouble()
        // Older installs have no "profileCompleted" flag; treat a real saved name plus start weight as a finished profile.
        val existingUserDetected = p.getBoolean("profileCompleted", false) ||
            (p.contains("name") && rawName.isNotBlank() && rawName != "Utilizator" && rawStartWeight > 0.0)
        // The first load without an id creates one and writes it right away. Later loads reuse it
        // even if `save` is never called.
        val deviceId = p.getString("deviceId", "").orEmpty().ifBlank {
            UUID.randomUUID().toString().also { id -> p.edit().putString("deviceId", id).apply() }
        }
        // A missing milestone is stored as NaN and read back as null, and a stored activeFastStart
        // of 0 becomes null; `save` writes the same sentinels. A placeholder name of "Utilizator"
        // is hidden only while the profile is not completed.
        return AppState(
            profileCompleted = existingUserDetected,
            name = if (rawName == "Utilizator" && !existingUserDetected) "" else rawName,
            email = p.getString("email", "").orEmpty(),
            age = p.getInt("age", 0),
            sex = p.getString("sex", "").orEmpty(),
            allergies = p.getString("allergies", "").orEmpty(),
            heightCm = p.getFloat("height", 0f).toDouble(),
            startWeight = rawStartWeight,
            targetWeight = p.getFloat("targetWeight", 0f).toDouble(),
            fastingPlan = p.getString("fastingPlan", "16:8") ?: "16:8",
            weeklyFastDays = p.getInt("weeklyFastDays", 5),
            weights = readWeights(), fasts = readFasts(), water = readWater(), measures = readMeasures(), photos = readPhotos(),
            milestone1 = p.getFloat("milestone1", Float.NaN).let { if (it.isNaN()) null else it.toDouble() },
            milestone2 = p.getFloat("milestone2", Float.NaN).let { if (it.isNaN()) null else it.toDouble() },
            activeFastStart = p.getLong("activeFastStart", 0L).takeIf { it > 0L },
            activeFastTargetHours = p.getInt("activeFastTargetHours", 16),
            waterReminderEnabled = p.getBoolean("waterReminderEnabled", false),
            fastingReminderEnabled = p.getBoolean("fastingReminderEnabled", false),
            waterReminderHour = p.getInt("waterReminderHour", 10),
            fastingReminderHour = p.getInt("fastingReminderHour", 20),
            pinCode = p.getString("pinCode", null),
            biometricEnabled = p.getBoolean("biometricEnabled", false),
            darkMode = p.getBoolean("darkMode", false),
            cloudBaseUrl = p.getString("cloudBaseUrl", "").orEmpty(),
            cloudEmail = p.getString("cloudEmail", "").orEmpty(),
            cloudToken = p.getString("cloudToken", "").orEmpty(),
            cloudUserId = p.getLong("cloudUserId", 0L),
            autoCloudSync = p.getBoolean("autoCloudSync", false),
            lastSyncAt = p.getLong("lastSyncAt", 0L),
            syncStatus = p.getString("syncStatus", "Nesincronizat") ?: "Nesincronizat",
            deviceId = deviceId,
            updatedAt = p.getLong("updatedAt", System.currentTimeMillis())
        )
    }

    /**
     * Each list is written in the field order its reader expects. Lists are saved in their current
     * order, and readers re-sort by date on load.
     */
    fun save(s: AppState) {
        val weights = s.weights.joinToString(";") { "${it.date},${it.weight}" }
        val fasts = s.fasts.joinToString(";") { "${it.date},${it.hours},${it.completed}" }
        val water = s.water.joinToString(";") { "${it.date},${it.ml}" }
        val measures = s.measures.joinToString(";") { "${it.date},${it.waistCm},${it.abdomenCm},${it.hipsCm},${it.chestCm},${it.thighCm}" }
        // In labels "|" and the record separator ";" become spaces, while in URIs "|" is removed.
        val photos = s.photos.joinToString(";") { "${it.date}|${it.label.replace("|", " ").replace(";", " ")}|${it.uri.replace("|", "")}" }
        // All keys go into one editor, so the in-memory preferences change together. `apply`
        // writes to disk in the background.
        p.edit()
            .putBoolean("profileCompleted", s.profileCompleted)
            .putString("name", s.name)
            .putString("email", s.email)
            .putInt("age", s.age)
            .putString("sex", s.sex)
            .putString("allergies", s.allergies)
            .putFloat("height", s.heightCm.toFloat())
            .putFloat("startWeight", s.startWeight.toFloat())
            .putFloat("targetWeight", s.targetWeight.toFloat())
            .putString("fastingPlan", s.fastingPlan)
            .putInt("weeklyFastDays", s.weeklyFastDays)
            .putString("weights", weights)
            .putString("fasts", fasts)
            .putString("water", water)
            .putString("measures", measures)
            .putString("photos", photos)
            .putFloat("milestone1", s.milestone1?.toFloat() ?: Float.NaN)
            .putFloat("milestone2", s.milestone2?.toFloat() ?: Float.NaN)
            .putLong("activeFastStart", s.activeFastStart ?: 0L)
            .putInt("activeFastTargetHours", s.activeFastTargetHours)
            .putBoolean("waterReminderEnabled", s.waterReminderEnabled)
            .putBoolean("fastingReminderEnabled", s.fastingReminderEnabled)
            .putInt("waterReminderHour", s.waterReminderHour)
            .putInt("fastingReminderHour", s.fastingReminderHour)
            .putString("pinCode", s.pinCode)
            .putBoolean("biometricEnabled", s.biometricEnabled)
            .putBoolean("darkMode", s.darkMode)
            .putString("cloudBaseUrl", s.cloudBaseUrl)
            .putString("cloudEmail", s.cloudEmail)
            .putString("cloudToken", s.cloudToken)
            .putLong("cloudUserId", s.cloudUserId)
            .putBoolean("autoCloudSync", s.autoCloudSync)
            .putLong("lastSyncAt", s.lastSyncAt)
            .putString("syncStatus", s.syncStatus)
            .putString("deviceId", s.deviceId)
            .putLong("updatedAt", s.updatedAt)
            .apply()
    }

    /**
     * Photo files are deleted first, then every tracked list and the running fast are reset.
     * Profile, reminders, security and cloud settings come from `s` unchanged. With startWeight
     * 92.0 the weight history becomes a single entry (now, 92.0); with 0 it is empty.
     */
    fun clearProgressKeepProfile(s: AppState): AppState {
        deleteProgressPhotos()
        val now = System.currentTimeMillis()
        val reset = s.copy(
            weights = if (s.startWeight > 0) listOf(WeightEntry(now, s.startWeight)) else emptyList(),
            fasts = emptyList(),
            water = emptyList(),
            measures = emptyList(),
            photos = emptyList(),
            activeFastStart = null,
            updatedAt = now
        )
        // The reset state is saved and then returned, so callers can replace their copy with
        // exactly what is stored.
        save(reset)
        return reset
    }

    fun clearFasting(s: AppState): AppState {
        // Only the fasting history and active fast are cleared. Photos and the other lists stay as
        // they are.
        val reset = s.copy(fasts = emptyList(), activeFastStart = null, updatedAt = System.currentTimeMillis())
        save(reset)
        return reset
    }

    /**
     * `commit` is synchronous, so preferences are empty on return. The next `load` then reports no
     * completed profile and creates a new deviceId.
     */
    fun clearAll() {
        deleteProgressPhotos()
        // The return value of `deleteRecursively` is ignored, so a partial delete fails silently.
        File(context.filesDir, "exports").deleteRecursively()
        p.edit().clear().commit()
    }

    /**
     * Covers the saved progress photos and the camera cache folder. Both are removed recursively,
     * and deleting a folder that does not exist just does nothing.
     */
    private fun deleteProgressPhotos() {
        File(context.filesDir, "progress_photos").deleteRecursively()
        File(context.cacheDir, "camera").deleteRecursively()
    }
}
