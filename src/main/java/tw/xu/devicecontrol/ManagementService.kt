package tw.xu.devicecontrol

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/**
 * The foreground service that keeps management running. It holds the receivers that only a
 * running process can register: the offline signals and the screen, call, time, SIM and power
 * broadcasts handled by RiskReceiver.
 */
class ManagementService : Service() {
    private val offlineSignals = OfflineSignals()
    private val riskReceiver = RiskReceiver()
    private var registered = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started in the foreground must post its notice even when it stops at once.
        startForeground(NOTICE_ID, ManagementNotification.notification(this, "設備管理中"))
        if (!Management.active(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (!registered) {
            offlineSignals.register(this)
            val filter = IntentFilter().apply {
                listOf(
                    Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT,
                    TelephonyManager.ACTION_PHONE_STATE_CHANGED, Intent.ACTION_TIME_CHANGED,
                    Intent.ACTION_TIMEZONE_CHANGED, ACTION_SIM_STATE_CHANGED,
                    Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
                ).forEach(::addAction)
            }
            ContextCompat.registerReceiver(this, riskReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
            registered = true
        }
        return START_STICKY
    }

    override fun onDestroy() {
        if (registered) {
            offlineSignals.unregister(this)
            unregisterReceiver(riskReceiver)
            registered = false
        }
        super.onDestroy()
    }

    private companion object {
        const val NOTICE_ID = 1001
        const val ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED"
    }
}
