/*
 * Handles the heartbeat alarm by arming the next alarm and then enqueueing an immediate heartbeat,
 * so each alarm chains to the next.
 */
package tw.xu.devicecontrol

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class HeartbeatAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(
    context: Context,
    intent: Intent,
  ) {
    enqueueIfConfigured(context) { appContext ->
      !ConfigStore.deviceSecret(appContext).isNullOrBlank()
    }
  }

  internal fun enqueueIfConfigured(
    context: Context,
    hasDeviceSecret: (Context) -> Boolean,
  ) {
    val appContext = context.applicationContext
    // A retired device, or one with no device secret, ends the chain because no new alarm is set.
    if (StateStore.isRetired(appContext) || !hasDeviceSecret(appContext)) return
    HeartbeatAlarm.schedule(appContext, ConfigStore.heartbeatMin(appContext))
    HeartbeatWorker.enqueueNow(appContext)
  }
}
