/*
 * On each call, compares the SIM list and the debugging settings with values saved in the xu_risks
 * preferences, saves the new values, and records an event through EventReporter when they change.
 * It does nothing unless Management.active returns true.
 */
package tw.xu.devicecontrol

import android.Manifest
import android.content.Context
import android.provider.Settings
import android.telephony.SubscriptionManager

object RiskDetector {
    fun check(context: Context) {
        if (!Management.active(context)) return
        val prefs = context.getSharedPreferences("xu_risks", Context.MODE_PRIVATE)
        if (Management.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            val value = try {
                // Each subscription becomes slot:subscriptionId:carrierId, and the entries are
                // sorted and joined with a bar. The same SIMs in any list order therefore give the
                // same string, such as 0:1:5|1:2:7.
                context.getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoList.orEmpty().map { "${it.simSlotIndex}:${it.subscriptionId}:${it.carrierId}" }.sorted().joinToString("|")
            } catch (e: SecurityException) {
                null
            }
            // The first stored value never reports because previous is null. A SecurityException
            // leaves the stored value unchanged.
            if (value != null) {
                val previous = prefs.getString("sim", null)
                prefs.edit().putString("sim", value).apply()
                if (previous != null && previous != value) EventReporter.record(context, "sim_changed", "可取得的 SIM 卡槽或電信商狀態已變更")
            }
        }
        val adb = Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
        val debug = Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
        val value = "$adb:$debug"
        val previousDebug = prefs.getString("debug", null)
        prefs.edit().putString("debug", value).apply()
        // Reports only when ADB or developer options is on and the pair differs from the last
        // stored one. Turning both off just updates the stored value silently.
        if ((adb || debug) && previousDebug != value) EventReporter.record(context, "adb_detected", "偵測到 USB 偵錯或開發者選項已開啟")
    }
}
