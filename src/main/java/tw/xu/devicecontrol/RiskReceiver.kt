/*
 * Routes system broadcasts, only while management is active, to overlay, event-recording and
 * risk-check handlers.
 */
package tw.xu.devicecontrol

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

class RiskReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (!Management.active(c)) return
        // Actions not listed below fall through to RiskDetector.check.
        when (i.action) {
            Intent.ACTION_SCREEN_OFF -> LockOverlay.suspendForKeyguard()
            // The overlay is shown only while locked, and only after call state is reconciled.
            Intent.ACTION_SCREEN_ON -> if (StateStore.isLocked(c)) LockOverlay.reconcileCallState(c).also { LockOverlay.show(c) }
            TelephonyManager.ACTION_PHONE_STATE_CHANGED -> LockOverlay.onPhoneState(c, i.getStringExtra(TelephonyManager.EXTRA_STATE))
            Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED -> EventReporter.record(c, "time_changed", "系統時間或時區已變更；有效連線後以伺服器時間校準")
            Intent.ACTION_USER_PRESENT -> LockOverlay.resumeAfterCall(c)
            else -> RiskDetector.check(c)
        }
    }
}
