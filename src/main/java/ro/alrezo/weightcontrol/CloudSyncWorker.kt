/*
 * Keeps the local store and the cloud copy in step in the background, picking the direction by
 * comparing updatedAt timestamps. The worker loads LocalStore, stops early unless auto-sync and
 * credentials are set, pulls the remote state, then either restores it with photos or uploads the
 * local state, and saves a status text back to the store. scheduleCloudAutoSync starts or cancels
 * the periodic job, which needs a network connection, under one unique name.
 */
package ro.alrezo.weightcontrol

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class CloudSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val store = LocalStore(applicationContext)
        val local = store.load()
        if (!local.autoCloudSync || local.cloudBaseUrl.isBlank() || local.cloudToken.isBlank()) {
            return Result.success()
        }
        val pullResult = CloudApi.pull(local.cloudBaseUrl, local.cloudToken, 0L)
        if (pullResult.isFailure) {
            return Result.retry()
        }
        // A missing "data" object leaves remoteState null, which the second branch treats as
        // nothing on the server and answers with an upload.
        val remoteState = pullResult.getOrThrow().optJSONObject("data")?.let { stateFromJson(it, local) }
        return try {
            when {
                // Remote wins only when strictly newer, for example remote 200 against local 100;
                // cloud credentials and deviceId come from local, so a restore keeps this device's
                // login.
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
                // Equal timestamps fall through to the last branch, so nothing is pulled or
                // pushed.
                remoteState == null || local.updatedAt > remoteState.updatedAt -> {
                    CloudPhotoSync.uploadAndPush(applicationContext, local).getOrThrow()
                    store.save(local.copy(syncStatus = "Backup automat salvat", lastSyncAt = System.currentTimeMillis()))
                    Result.success()
                }
                else -> Result.success()
            }
        } catch (e: Exception) {
            // A failed upload throws through getOrThrow and lands here; lastSyncAt stays
            // unchanged.
            store.save(local.copy(syncStatus = "Eroare sincronizare: ${e.message}"))
            Result.retry()
        }
    }
}

fun scheduleCloudAutoSync(context: Context, enabled: Boolean) {
    val manager = WorkManager.getInstance(context)
    if (!enabled) {
        manager.cancelUniqueWork("weight_control_cloud_sync")
        return
    }
    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
    val request = PeriodicWorkRequestBuilder<CloudSyncWorker>(15, TimeUnit.MINUTES)
        .setConstraints(constraints)
        .build()
    // UPDATE keeps a single job under this name instead of queuing duplicates.
    manager.enqueueUniquePeriodicWork(
        "weight_control_cloud_sync",
        ExistingPeriodicWorkPolicy.UPDATE,
        request,
    )
}
