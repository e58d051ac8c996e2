package tw.xu.devicecontrol

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class HeartbeatWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            when (HeartbeatRunner.runOnce(applicationContext)) {
                HeartbeatRunner.RunResult.SENT,
                HeartbeatRunner.RunResult.RETIRED,
                HeartbeatRunner.RunResult.NOT_CONFIGURED -> Result.success()
            }
        } catch (e: Exception) {
            // Any exception makes WorkManager retry with backoff, while every RunResult, including
            // NOT_CONFIGURED, ends as success and is not retried.
            Result.retry()
        }
    }

    companion object {
        private const val UNIQUE_PERIODIC_WORK = "xu-heartbeat-periodic"
        private const val UNIQUE_ONCE_WORK = "xu-heartbeat-once"
        private const val SCHEDULING_MARGIN_MINUTES = 3L

        /**
         * Schedules the next run a margin early, e.g. 15 gives 12; any value of 4 or below gives
         * 1.
         */
        fun nextHeartbeatDelayMinutes(heartbeatMinutes: Long): Long =
            (heartbeatMinutes - SCHEDULING_MARGIN_MINUTES).coerceAtLeast(1L)

        fun schedulePeriodic(context: Context, intervalMinutes: Long = 15L) {
            // WorkManager does not run periodic work more often than every 15 minutes
            val repeatInterval = intervalMinutes.coerceAtLeast(15L)
            val request = PeriodicWorkRequestBuilder<HeartbeatWorker>(repeatInterval, TimeUnit.MINUTES)
                .setConstraints(networkConstraints())
                .build()
            // UPDATE applies the new interval and constraints to an already queued periodic run
            // without cancelling it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC_WORK,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }

        fun enqueueNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<HeartbeatWorker>()
                .setConstraints(networkConstraints())
                .build()
            // REPLACE cancels a pending one-off run, so repeated calls leave at most one queued.
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_ONCE_WORK,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
}
