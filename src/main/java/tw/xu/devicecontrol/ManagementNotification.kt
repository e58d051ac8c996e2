/*
 * Builds and posts the app's notifications: an ongoing status notification, two update prompts, a
 * lock notice and a doorbell alarm. Each method creates its channel just before building, so no
 * separate setup call has to come first. notification() and doorbellNotification() only return a
 * Notification for the caller to post, while the other methods post directly inside runCatching,
 * so any exception is dropped. Most taps open StatusActivity. The two update prompts share one ID,
 * so whichever is posted last replaces the other.
 */
package tw.xu.devicecontrol

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationCompat

object ManagementNotification {
    /**
     * Public, unlike the other channel and ID constants in this object.
     */
    const val CHANNEL = "xu-device-management"
    private const val UPDATE_CHANNEL = "xu-app-update"
    /**
     * Used as the notification ID for both update prompts and as the request code of the confirm
     * PendingIntent. UPDATE_ID + 1 (1005) is the request code of the settings PendingIntent. The
     * IDs 1003, 1004, 1006 and 1007 used in this object are all distinct.
     */
    private const val UPDATE_ID = 1004
    private const val LOCK_CHANNEL = "xu-device-lock"
    private const val LOCK_ID = 1006
    private const val DOORBELL_CHANNEL = "xu-doorbell"

    /**
     * Recreates the status channel on every call and returns the built notification without
     * posting it. The notification is ongoing, so the user cannot swipe it away.
     */
    fun notification(context: Context, text: String): Notification {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel with an existing ID does not change its importance, so calling this
        // on every build leaves the channel as first created.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "設備管理", NotificationManager.IMPORTANCE_LOW),
        )
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("Compass")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, StatusActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            ).build()
    }

    /**
     * Posts the status-style ongoing notification under ID 1003, so it stays separate from
     * whatever notification the caller posts with notification().
     */
    fun resumeRequired(context: Context) {
        runCatching {
            context.getSystemService(NotificationManager::class.java).notify(
                1003,
                notification(context, "背景服務暫停，請開啟 App 檢查權限並恢復定位"),
            )
        }
    }

    private fun ensureUpdateChannel(context: Context) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(UPDATE_CHANNEL, "應用更新", NotificationManager.IMPORTANCE_HIGH),
        )
    }

    /**
     * The caller supplies the activity intent that performs the update. Tapping fires it, and
     * auto-cancel then removes the prompt.
     */
    fun updateReady(context: Context, confirm: Intent) {
        runCatching {
            ensureUpdateChannel(context)
            val pending = PendingIntent.getActivity(
                context, UPDATE_ID, confirm,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            context.getSystemService(NotificationManager::class.java).notify(
                UPDATE_ID,
                NotificationCompat.Builder(context, UPDATE_CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("Compass 有新版可安裝")
                    .setContentText("點此更新至最新版")
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .build(),
            )
        }
    }

    /**
     * Posted under the same UPDATE_ID as updateReady, so it replaces a ready prompt rather than
     * adding a second one.
     */
    fun updateNeedsPermission(context: Context) {
        runCatching {
            ensureUpdateChannel(context)
            // Opens this package's own install-unknown-apps settings page. NEW_TASK is added
            // because the intent starts from a notification, not from an activity.
            val settings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pending = PendingIntent.getActivity(
                context, UPDATE_ID + 1, settings,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            context.getSystemService(NotificationManager::class.java).notify(
                UPDATE_ID,
                NotificationCompat.Builder(context, UPDATE_CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("Compass 有新版")
                    .setContentText("請先允許安裝，再更新")
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .build(),
            )
        }
    }


    /**
     * Ongoing and high importance, so the lock notice stays visible. The text joins the stored
     * lock message and the device code with a full-width bar. cancelLocked removes it by the same
     * LOCK_ID.
     */
    fun locked(context: Context) {
        runCatching {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(LOCK_CHANNEL, "設備鎖定", NotificationManager.IMPORTANCE_HIGH),
            )
            val intent = PendingIntent.getActivity(
                context, LOCK_ID, Intent(context, StatusActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            context.getSystemService(NotificationManager::class.java).notify(
                LOCK_ID,
                NotificationCompat.Builder(context, LOCK_CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_lock_lock)
                    .setContentTitle("設備已鎖定")
                    .setContentText("${ConfigStore.lockMessage(context)}｜設備編號：${ConfigStore.deviceCode(context)}")
                    .setOngoing(true)
                    .setContentIntent(intent)
                    .build(),
            )
        }
    }

    fun cancelLocked(context: Context) {
        runCatching {
            // Any exception from cancel is dropped, and cancelling when nothing is posted has no
            // effect.
            context.getSystemService(NotificationManager::class.java).cancel(LOCK_ID)
        }
    }
    /**
     * Returns the notification without posting it. Blank text, including whitespace-only text,
     * falls back to the default message. CATEGORY_ALARM marks the notification as an alarm.
     */
    fun doorbellNotification(context: Context, text: String): Notification {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(DOORBELL_CHANNEL, "門鈴", NotificationManager.IMPORTANCE_HIGH),
        )
        val pending = PendingIntent.getActivity(
            context, 1007, Intent(context, StatusActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(context, DOORBELL_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("門鈴")
            .setContentText(text.ifBlank { "出租方正在呼叫此設備" })
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(pending)
            .build()
    }

}
