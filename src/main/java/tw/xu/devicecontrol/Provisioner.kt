/*
 * Wraps device-admin actions on the app's AdminReceiver component. Each action first checks that
 * the admin is active and otherwise does nothing. DevicePolicyManager calls run inside
 * runCatching, so failures are dropped.
 */
package tw.xu.devicecontrol

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

object Provisioner {
    fun adminComponent(context: Context) = ComponentName(context, AdminReceiver::class.java)

    fun isAdminActive(context: Context): Boolean =
        context.getSystemService(DevicePolicyManager::class.java).isAdminActive(adminComponent(context))

    fun lockScreen(context: Context) {
        // lockNow runs only when the admin is active and the device has a secure lock. If either
        // check fails, the call does nothing.
        if (isAdminActive(context) && context.getSystemService(KeyguardManager::class.java).isDeviceSecure) {
            runCatching { context.getSystemService(DevicePolicyManager::class.java).lockNow() }
        }
    }

    /**
     * After removal, isAdminActive returns false, so lockScreen stops locking the device.
     */
    fun releaseAdmin(context: Context) {
        if (isAdminActive(context)) {
            runCatching {
                context.getSystemService(DevicePolicyManager::class.java)
                    .removeActiveAdmin(adminComponent(context))
            }
        }
    }

}
