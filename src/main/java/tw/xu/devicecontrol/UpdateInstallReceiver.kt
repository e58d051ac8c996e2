/*
 * Handles PackageInstaller status broadcasts for a self-update. When the installer needs user
 * confirmation, it passes the system's confirmation intent to ManagementNotification.updateReady.
 * Otherwise it logs success, or failure with the installer's message.
 */
package tw.xu.devicecontrol

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != ACTION) return
        // A missing status extra defaults to STATUS_FAILURE, so it falls into the failure-logging
        // branch.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The typed getParcelableExtra exists from API 33; older releases need the
                // deprecated untyped overload.
                val confirmation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                confirmation?.let {
                    // NEW_TASK lets the confirmation activity be started from a non-activity
                    // context.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ManagementNotification.updateReady(context, it)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> Log.i(TAG, "自我更新安裝成功")
            else -> Log.w(TAG, "自我更新安裝失敗：${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
        }
    }

    companion object {
        const val ACTION = "tw.xu.devicecontrol.UPDATE_INSTALL_STATUS"
        private const val TAG = "XuAppUpdater"
    }
}
