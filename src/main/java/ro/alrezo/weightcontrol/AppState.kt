/*
 * Holds the app's whole state as one immutable record: profile and goal values, the logged weight,
 * fast, water, measure and photo lists, reminder settings, lock and theme flags, and cloud sync
 * details and status.
 */
package ro.alrezo.weightcontrol

/**
 * As a data class, equality and copy() cover every constructor property; only the two milestones,
 * activeFastStart and pinCode may be null.
 */
data class AppState(
    val profileCompleted: Boolean,
    val name: String,
    val email: String,
    val age: Int,
    val sex: String,
    val allergies: String,
    val heightCm: Double,
    val startWeight: Double,
    val targetWeight: Double,
    val fastingPlan: String,
    val weeklyFastDays: Int,
    val weights: List<WeightEntry>,
    val fasts: List<FastEntry>,
    val water: List<WaterEntry>,
    val measures: List<MeasureEntry>,
    val photos: List<PhotoEntry>,
    val milestone1: Double?,
    val milestone2: Double?,
    val activeFastStart: Long?,
    val activeFastTargetHours: Int,
    val waterReminderEnabled: Boolean,
    val fastingReminderEnabled: Boolean,
    val waterReminderHour: Int,
    val fastingReminderHour: Int,
    val pinCode: String?,
    val biometricEnabled: Boolean,
    val darkMode: Boolean,
    val cloudBaseUrl: String,
    val cloudEmail: String,
    val cloudToken: String,
    val cloudUserId: Long,
    val autoCloudSync: Boolean,
    val lastSyncAt: Long,
    val syncStatus: String,
    val deviceId: String,
    val updatedAt: Long
)
