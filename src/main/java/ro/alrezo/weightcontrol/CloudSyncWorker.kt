package ro.alrezo.weightcontrol

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class CloudSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val store = LocalStore(applicationContext)
        val local = store.load()
        // Sync switched off or no credentials is not a failure, so report success rather than
        // retry and avoid repeated backoff.
        if (!local.autoCloudSync || local.cloudBaseUrl.isBlank() || local.cloudToken.isBlank()) {
            return Result.success()
        }
        val pullResult = CloudApi.pull(local.cloudBaseUrl, local.cloudToken, 0L)
        // A failed pull is treated as transient; WorkManager retries it with backoff.
        if (pullResult.isFailure) {
            return Result.retry()
        }
        val remoteState = pullResult.getOrThrow().optJSONObject("data")?.let { stateFromJson(it, local) }
        return try {
            when {
                // The newer timestamp wins. The copy keeps this device's cloud login and deviceId
                // so remote data cannot overwrite them.
                remoteState != null && remoteState.updatedAt > local.updatedAt -> {
                    val restored = CloudPhotoSync.restorePhotos(applicationContext, remoteState.copy(
                            cloudBaseUrl = local.cloudBaseUrl,
                            cloudEmail = local.cloudEmail,
                            cloudToken = local.cloudToken,
                            cloudUserId = local.cloudUserId,
                            autoCloudSync = true,
                            deviceId = local.deviceId,
                        ))
                    store.save(restored.copy(
            lastSyncAt = System.currentTimeMillis(),
                        syncStatus = "Descărcat de pe alt dispozitiv",
                    ))
                    Result.success()
                }
                // With equal timestamps neither branch runs and nothing is written.
                remoteState == null || local.updatedAt > remoteState.updatedAt -> {
                    // getOrThrow turns an upload failure into the catch below, which records the
                    // error and retries.
                    CloudPhotoSync.uploadAndPush(applicationContext, local).getOrThrow()
                    store.save(local.copy(syncStatus = "Backup automat salvat", lastSyncAt = System.currentTimeMillis()))
                    Result.success()
                }
                else -> Result.success()
            }
        } catch (e: Exception) {
            store.save(local.copy(syncStatus = "Eroare sincronizare: ${e.message}"))
            Result.retry()
        }
    }
}
