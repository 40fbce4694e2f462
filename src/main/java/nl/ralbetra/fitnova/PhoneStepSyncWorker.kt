/*
 * Uploads the phone step payload in the background through WorkManager. doWork returns success
 * without uploading when the device is not paired, or when there is neither stored data nor
 * enabled counting. Otherwise it sends buildPayload with the stored token, records the metric
 * count from the response through markSynced, and asks for a retry on any exception. The companion
 * manages a unique 30-minute periodic job and a unique one-off job, both requiring a connected
 * network.
 */
package nl.ralbetra.fitnova

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class PhoneStepSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val secureStore = SecureStore(applicationContext)
        if (!secureStore.isPaired()) return Result.success()

        val steps = PhoneStepStore(applicationContext)
        // Upload still runs while counting is disabled as long as history holds steps, so days
        // counted earlier are still sent.
        if (!steps.hasData() && !steps.isEnabled()) return Result.success()

        return runCatching {
            // Any exception here, including a null token hitting the !! operator, is caught below
            // and turned into Result.retry.
            val count = FitPlanApi.upload(secureStore.token()!!, steps.buildPayload()).optInt("metrics", 0)
            steps.markSynced("$count telefoonstappen-meting(en)")
            Result.success()
        }.getOrElse { Result.retry() }
    }

    companion object {
        private const val PERIODIC_WORK = "fitnova-phone-steps-sync"
        private const val NOW_WORK = "fitnova-phone-steps-sync-now"

        private fun networkConstraints(): Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<PhoneStepSyncWorker>(30, TimeUnit.MINUTES)
                .setConstraints(networkConstraints())
                .build()
            // UPDATE keeps one periodic job under this name and applies the new request to it, so
            // repeated calls do not stack jobs.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }

        fun enqueueNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<PhoneStepSyncWorker>()
                .setConstraints(networkConstraints())
                .build()
            // REPLACE cancels a still-pending one-off sync and queues this one in its place.
            WorkManager.getInstance(context).enqueueUniqueWork(
                NOW_WORK,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }

        fun cancelPeriodic(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK)
        }
    }
}
