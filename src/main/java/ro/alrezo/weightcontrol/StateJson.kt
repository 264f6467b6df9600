package ro.alrezo.weightcontrol

import org.json.JSONArray
import org.json.JSONObject

/** The state as the cloud stores it: every AppState field under its own name. */
fun stateToJson(s: AppState): JSONObject = JSONObject()
    .put("profileCompleted", s.profileCompleted).put("name", s.name).put("email", s.email).put("age", s.age)
    .put("sex", s.sex).put("allergies", s.allergies).put("heightCm", s.heightCm).put("startWeight", s.startWeight)
    .put("targetWeight", s.targetWeight).put("fastingPlan", s.fastingPlan).put("weeklyFastDays", s.weeklyFastDays)
    .put("weights", JSONArray(s.weights.map { JSONObject().put("date", it.date).put("weight", it.weight) }))
    .put("fasts", JSONArray(s.fasts.map { JSONObject().put("date", it.date).put("hours", it.hours).put("completed", it.completed) }))
    .put("water", JSONArray(s.water.map { JSONObject().put("date", it.date).put("ml", it.ml) }))
    .put("measures", JSONArray(s.measures.map {
        JSONObject().put("date", it.date).put("waistCm", it.waistCm).put("abdomenCm", it.abdomenCm)
            .put("hipsCm", it.hipsCm).put("chestCm", it.chestCm).put("thighCm", it.thighCm)
    }))
    .put("photos", JSONArray(s.photos.map { JSONObject().put("date", it.date).put("label", it.label).put("uri", it.uri) }))
    .put("milestone1", s.milestone1 ?: JSONObject.NULL).put("milestone2", s.milestone2 ?: JSONObject.NULL)
    .put("activeFastStart", s.activeFastStart ?: JSONObject.NULL).put("activeFastTargetHours", s.activeFastTargetHours)
    .put("waterReminderEnabled", s.waterReminderEnabled).put("fastingReminderEnabled", s.fastingReminderEnabled)
    .put("waterReminderHour", s.waterReminderHour).put("fastingReminderHour", s.fastingReminderHour)
    .put("pinCode", s.pinCode ?: JSONObject.NULL).put("biometricEnabled", s.biometricEnabled).put("darkMode", s.darkMode)
    .put("cloudBaseUrl", s.cloudBaseUrl).put("cloudEmail", s.cloudEmail).put("cloudToken", s.cloudToken)
    .put("cloudUserId", s.cloudUserId).put("autoCloudSync", s.autoCloudSync).put("lastSyncAt", s.lastSyncAt)
    .put("syncStatus", s.syncStatus).put("deviceId", s.deviceId).put("updatedAt", s.updatedAt)

/** Reads what stateToJson writes; each missing key keeps the fallback's value, the lists included. */
fun stateFromJson(json: JSONObject, fallback: AppState): AppState {
    fun <T> list(key: String, old: List<T>, read: (JSONObject) -> T): List<T> =
        json.optJSONArray(key)?.let { a -> (0 until a.length()).map { read(a.getJSONObject(it)) } } ?: old
    fun <T> nullable(key: String, old: T?, read: (String) -> T): T? =
        if (!json.has(key)) old else if (json.isNull(key)) null else read(key)
    return AppState(
        profileCompleted = json.optBoolean("profileCompleted", fallback.profileCompleted),
        name = json.optString("name", fallback.name),
        email = json.optString("email", fallback.email),
        age = json.optInt("age", fallback.age),
        sex = json.optString("sex", fallback.sex),
        allergies = json.optString("allergies", fallback.allergies),
        heightCm = json.optDouble("heightCm", fallback.heightCm),
        startWeight = json.optDouble("startWeight", fallback.startWeight),
        targetWeight = json.optDouble("targetWeight", fallback.targetWeight),
        fastingPlan = json.optString("fastingPlan", fallback.fastingPlan),
        weeklyFastDays = json.optInt("weeklyFastDays", fallback.weeklyFastDays),
        weights = list("weights", fallback.weights) { WeightEntry(it.getLong("date"), it.getDouble("weight")) },
        fasts = list("fasts", fallback.fasts) { FastEntry(it.getLong("date"), it.getInt("hours"), it.getBoolean("completed")) },
        water = list("water", fallback.water) { WaterEntry(it.getLong("date"), it.getInt("ml")) },
        measures = list("measures", fallback.measures) {
            MeasureEntry(it.getLong("date"), it.getDouble("waistCm"), it.getDouble("abdomenCm"),
                it.optDouble("hipsCm", 0.0), it.optDouble("chestCm", 0.0), it.optDouble("thighCm", 0.0))
        },
        photos = list("photos", fallback.photos) { PhotoEntry(it.getLong("date"), it.getString("label"), it.getString("uri")) },
        milestone1 = nullable("milestone1", fallback.milestone1, json::getDouble),
        milestone2 = nullable("milestone2", fallback.milestone2, json::getDouble),
        activeFastStart = nullable("activeFastStart", fallback.activeFastStart, json::getLong),
        activeFastTargetHours = json.optInt("activeFastTargetHours", fallback.activeFastTargetHours),
        waterReminderEnabled = json.optBoolean("waterReminderEnabled", fallback.waterReminderEnabled),
        fastingReminderEnabled = json.optBoolean("fastingReminderEnabled", fallback.fastingReminderEnabled),
        waterReminderHour = json.optInt("waterReminderHour", fallback.waterReminderHour),
        fastingReminderHour = json.optInt("fastingReminderHour", fallback.fastingReminderHour),
        pinCode = nullable("pinCode", fallback.pinCode, json::getString),
        biometricEnabled = json.optBoolean("biometricEnabled", fallback.biometricEnabled),
        darkMode = json.optBoolean("darkMode", fallback.darkMode),
        cloudBaseUrl = json.optString("cloudBaseUrl", fallback.cloudBaseUrl),
        cloudEmail = json.optString("cloudEmail", fallback.cloudEmail),
        cloudToken = json.optString("cloudToken", fallback.cloudToken),
        cloudUserId = json.optLong("cloudUserId", fallback.cloudUserId),
        autoCloudSync = json.optBoolean("autoCloudSync", fallback.autoCloudSync),
        lastSyncAt = json.optLong("lastSyncAt", fallback.lastSyncAt),
        syncStatus = json.optString("syncStatus", fallback.syncStatus),
        deviceId = json.optString("deviceId", fallback.deviceId),
        updatedAt = json.optLong("updatedAt", fallback.updatedAt)
    )
}
