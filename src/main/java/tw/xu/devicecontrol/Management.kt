package tw.xu.devicecontrol

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.ContextCompat

object Management {
    /** Consent given for the stored server, enrolled with a device secret, and not retired. */
    fun active(context: Context): Boolean =
        ConsentStore.accepted(context) &&
            !ConfigStore.deviceSecret(context).isNullOrBlank() &&
            !StateStore.isRetired(context)

    /** Starts the management foreground service; when the platform refuses, asks the user to reopen the app. */
    fun startService(context: Context) {
        runCatching {
            ContextCompat.startForegroundService(context, Intent(context, ManagementService::class.java))
        }.onFailure { ManagementNotification.resumeRequired(context) }
    }

    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun canEnforceOverlay(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun hasAccessibility(context: Context): Boolean {
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        val own = ComponentName(context, RiskAccessibilityService::class.java)
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == own }
    }
}
