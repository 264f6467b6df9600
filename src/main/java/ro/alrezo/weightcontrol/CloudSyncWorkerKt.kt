@file:JvmName("CloudSyncWorkerKt")

package ro.alrezo.weightcontrol

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

fun scheduleCloudAutoSync(context: Context, enabled: Boolean) {
    val manager = WorkManager.getInstance(context)
    if (!enabled) {
        // Must use the same unique name as the enqueue below, or cancelling will miss the
        // scheduled work.
        manager.cancelUniqueWork("weight_control_cloud_sync")
        return
    }
    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
    // 15 minutes is WorkManager's minimum periodic interval.
    val request = PeriodicWorkRequestBuilder<CloudSyncWorker>(15, TimeUnit.MINUTES)
        .setConstraints(constraints)
        .build()
    manager.enqueueUniquePeriodicWork(
        "weight_control_cloud_sync",
        ExistingPeriodicWorkPolicy.UPDATE,
        request,
    )
}
