package tw.xu.devicecontrol

import android.content.Context

object LockController {
    fun lock(context: Context) {
        StateStore.setLocked(context, true)
        LockOverlay.show(context)
        ManagementNotification.locked(context)
        Provisioner.lockScreen(context)
        // heartbeatMin now reads the locked interval.
        HeartbeatAlarm.schedule(context, ConfigStore.heartbeatMin(context))
    }

    fun unlock(context: Context) {
        StateStore.setLocked(context, false)
        RiskLockStore.noteAdminUnlock(context)
        LockOverlay.hide()
        ManagementNotification.cancelLocked(context)
    }

    /** Locks or unlocks as the server asks; a state the device already has, or an unknown one, changes nothing. */
    fun applyDesiredState(context: Context, desired: String) {
        when (StateStore.shouldApply(StateStore.isLocked(context), desired)) {
            true -> lock(context)
            false -> unlock(context)
            null -> Unit
        }
    }
}
