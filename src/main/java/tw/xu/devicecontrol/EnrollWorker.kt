/*
 * Runs one enrollment attempt as WorkManager work. It returns at once if a device secret already
 * exists, and it sends device details only when a server URL, an enroll token and an accepted
 * consent receipt for that same server are all present. A successful reply is saved, the retired
 * flag is reset, the xu_sms preferences are wiped and heartbeats are scheduled. Rejected tokens
 * end the work with an error, and other failures ask WorkManager to retry. enqueueNow is the entry
 * point that schedules this worker.
 */
package tw.xu.devicecontrol

import android.content.Context
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/** Enrolls this device with the stored enroll token unless it already has a device secret. */
class EnrollWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        if (!ConfigStore.deviceSecret(applicationContext).isNullOrBlank()) return Result.success()
        val server = ConfigStore.serverUrl(applicationContext)
        val enrollToken = ConfigStore.enrollToken(applicationContext)
        // Missing configuration or consent ends the work as failed, so WorkManager does not retry
        // it.
        if (server.isNullOrBlank() || enrollToken.isNullOrBlank()) return Result.failure()
        if (!ConsentStore.accepted(applicationContext, server)) return Result.failure()
        val consent = ConsentStore.receipt(applicationContext) ?: return Result.failure()
        // A receipt recorded for a server URL other than the one now stored is not sent.
        if (consent.serverUrl != server) return Result.failure()
        val request = EnrollRequest(
            enrollToken = enrollToken,
            platform = "android",
            androidId = androidId(applicationContext),
            model = Build.MODEL,
            osVersion = Build.VERSION.RELEASE,
            appVersion = appVersion(applicationContext),
            fcmToken = ConfigStore.fcmToken(applicationContext),
            consent = consent,
        )
        return try {
            ConfigStore.saveEnrollment(applicationContext, ApiClient(applicationContext).enroll(request))
            StateStore.setRetired(applicationContext, false)
            applicationContext.getSharedPreferences("xu_sms", Context.MODE_PRIVATE).edit().clear().apply()
            HeartbeatWorker.schedulePeriodic(applicationContext, ConfigStore.heartbeatMin(applicationContext))
            HeartbeatWorker.enqueueNow(applicationContext)
            Result.success()
        } catch (e: ApiException) {
            // These status codes mark the token as unusable. The message is stored through
            // saveEnrollmentError and the work stops with ENROLL_TOKEN_INVALID as output. Any
            // other HTTP status retries.
            if (e.statusCode in listOf(400, 401, 404, 409, 410)) {
                ConfigStore.saveEnrollmentError(applicationContext, "註冊代碼無效、已使用或方案不符，請管理者重新產生")
                Result.failure(workDataOf("error" to "ENROLL_TOKEN_INVALID"))
            } else Result.retry()
        } catch (e: Exception) {
            Result.retry()
        }
    }

    companion object {
        private const val UNIQUE_WORK = "xu-enroll"

        fun enqueueNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<EnrollWorker>()
                .setConstraints(networkConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // REPLACE cancels any queued or running xu-enroll work, so only the newest request
            // runs. Retries back off exponentially from 30 seconds: 30, 60, 120 and so on.
            WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_WORK, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
