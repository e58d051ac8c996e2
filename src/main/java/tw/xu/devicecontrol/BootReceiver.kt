package tw.xu.devicecontrol

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Both boot and own-package replacement end running services and need state rebuilt.
        if (intent.action !in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) return
        // 開機／更新後重建管理中的服務與排程
        if (!Management.active(context)) return
        Management.startService(context)
        if (StateStore.isLocked(context)) LockOverlay.show(context)
        HeartbeatWorker.schedulePeriodic(context)
        HeartbeatWorker.enqueueNow(context)
    }
}
