/*
 * Keeps one wakeup alarm that broadcasts to HeartbeatAlarmReceiver after the next heartbeat delay.
 * Schedule and cancel build the same PendingIntent from the same request code and action. As a
 * result, a new schedule replaces any pending alarm and cancel removes it.
 */
package tw.xu.devicecontrol

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import java.util.concurrent.TimeUnit

internal object HeartbeatAlarm {
  fun schedule(
    context: Context,
    heartbeatMinutes: Long,
  ) {
    val appContext = context.applicationContext
    val alarmManager = checkNotNull(appContext.getSystemService(AlarmManager::class.java))
    val delayMinutes = HeartbeatWorker.nextHeartbeatDelayMinutes(heartbeatMinutes)
    // The alarm counts elapsed time since boot, so wall-clock changes do not move it. It may fire
    // during Doze, but not at an exact moment.
    alarmManager.setAndAllowWhileIdle(
      AlarmManager.ELAPSED_REALTIME_WAKEUP,
      SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(delayMinutes),
      pendingIntent(appContext),
    )
  }

  fun cancel(context: Context) {
    val appContext = context.applicationContext
    val alarmManager = checkNotNull(appContext.getSystemService(AlarmManager::class.java))
    alarmManager.cancel(pendingIntent(appContext))
  }

  private fun pendingIntent(context: Context): PendingIntent =
    PendingIntent.getBroadcast(
      context,
      REQUEST_CODE,
      Intent(context, HeartbeatAlarmReceiver::class.java).setAction(ACTION),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

  private const val REQUEST_CODE = 1003
  private const val ACTION = "tw.xu.devicecontrol.HEARTBEAT_ALARM"
  private const val TAG = "XuHeartbeatAlarm"
}
