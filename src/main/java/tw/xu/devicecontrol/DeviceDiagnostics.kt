/*
 * Builds a serializable snapshot of device state: location permission, accuracy and services, the
 * active network transport, battery level and charging, power and background limits, and several
 * global settings. The single `capture` call reads every value from system services, the sticky
 * battery broadcast and `Settings.Global` at call time, and keeps no state between calls. Most
 * reads sit in `runCatching`, so one failing read becomes null or "unknown" instead of aborting
 * the whole snapshot. The caller's two location flags only choose the `locationResult` label.
 */
package tw.xu.devicecontrol

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import kotlinx.serialization.Serializable

/**
 * String fields carry fixed lowercase labels, and a null in any nullable field means the read
 * failed or was skipped, so consumers must treat null as "not known" rather than false.
 */
@Serializable
data class DeviceDiagnostics(
    val observedAt: String,
    val locationPermission: String,
    val locationServices: String,
    val locationAccuracy: String,
    val locationResult: String,
    val networkPath: String,
    val lowPowerMode: Boolean? = null,
    val batteryPercent: Int? = null,
    val charging: String = "unknown",
    val backgroundRestricted: Boolean? = null,
    val accessibilityEnabled: Boolean? = null,
    val overlayAllowed: Boolean? = null,
    val phoneStateGranted: Boolean? = null,
    val airplaneMode: Boolean? = null,
    val uptimeMs: Long? = null,
    val screenInteractive: Boolean? = null,
    val developerOptionsEnabled: Boolean? = null,
    val adbEnabled: Boolean? = null,
    val dataRoaming: Boolean? = null
) {
    companion object {
        fun capture(context: Context, hasLocation: Boolean, locationAttempted: Boolean = false): DeviceDiagnostics {
            val fine = Management.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            val coarse = Management.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            val background = Management.hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            // Background permission counts only alongside fine or coarse, so background granted
            // without either still reports "denied".
            val permission = when {
                fine || coarse -> if (background) "background" else "foreground"
                else -> "denied"
            }
            // Any exception from the location service lookup or its enabled flag collapses to
            // "unknown".
            val servicesEnabled = runCatching {
                context.getSystemService(LocationManager::class.java).isLocationEnabled
            }.map { if (it) "enabled" else "disabled" }.getOrDefault("unknown")
            val networkPath = runCatching {
                val manager = context.getSystemService(ConnectivityManager::class.java)
                val network = manager.activeNetwork
                val capabilities = network?.let { manager.getNetworkCapabilities(it) }
                when {
                // Order matters here: no active network gives "unavailable", and a network
                // reporting both Wi-Fi and cellular transports is labelled "wifi" because that
                // check comes first.
                network == null -> "unavailable"
                capabilities == null -> "unknown"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
                }
            }.getOrDefault("unknown")
            val battery = runCatching {
                // Registering a null receiver for this action registers no listener and just
                // returns the last sticky battery intent, or null if none is available.
                context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            }.getOrNull()
            val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            // Multiplying by a Long avoids Int overflow, and a missing extra (-1) or zero scale
            // gives null; for example level 45, scale 50 gives 4500 / 50 = 90, and the result is
            // clamped to 0..100.
            val percent = if (level >= 0 && scale > 0) ((level * 100L) / scale).toInt().coerceIn(0, 100) else null
            val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // A null status (no battery intent) and any other status, such as not charging, fall
            // through to "unknown".
            val charging = when (status) {
                BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
                BatteryManager.BATTERY_STATUS_DISCHARGING -> "unplugged"
                BatteryManager.BATTERY_STATUS_FULL -> "full"
                else -> "unknown"
            }
            return DeviceDiagnostics(
                observedAt = TrustedClock.now(context),
                locationPermission = permission,
                locationServices = servicesEnabled,
                locationAccuracy = when { fine -> "precise"; coarse -> "approximate"; else -> "unknown" },
                locationResult = when {
                    // A known fix wins even when an attempt was also made; "unavailable" means an
                    // attempt was made but produced no fix.
                    hasLocation -> "available"
                    locationAttempted -> "unavailable"
                    else -> "unknown"
                },
                networkPath = networkPath,
                lowPowerMode = runCatching {
                    context.getSystemService(PowerManager::class.java).isPowerSaveMode
                }.getOrNull(),
                batteryPercent = percent,
                charging = charging,
                backgroundRestricted = runCatching {
                    context.getSystemService(ActivityManager::class.java).isBackgroundRestricted
                }.getOrNull(),
                accessibilityEnabled = runCatching { Management.hasAccessibility(context) }.getOrNull(),
                overlayAllowed = runCatching { Settings.canDrawOverlays(context) }.getOrNull(),
                phoneStateGranted = runCatching {
                    Management.hasPermission(context, Manifest.permission.READ_PHONE_STATE)
                }.getOrNull(),
                airplaneMode = runCatching {
                    // A missing setting falls back to 0, so these global flags read false rather
                    // than null unless the lookup itself throws.
                    Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
                }.getOrNull(),
                uptimeMs = runCatching { SystemClock.elapsedRealtime() }.getOrNull(),
                screenInteractive = runCatching {
                    context.getSystemService(PowerManager::class.java).isInteractive
                }.getOrNull(),
                developerOptionsEnabled = runCatching {
                    Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
                }.getOrNull(),
                adbEnabled = runCatching {
                    Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
                }.getOrNull(),
                dataRoaming = runCatching {
                    Settings.Global.getInt(context.contentResolver, Settings.Global.DATA_ROAMING, 0) == 1
                }.getOrNull(),
            )
        }
    }
}
