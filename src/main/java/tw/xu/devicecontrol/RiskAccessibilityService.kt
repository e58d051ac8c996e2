package tw.xu.devicecontrol

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/**
 * Reads only the package and window class of window-state changes: they feed the lock's call
 * watcher, and the system uninstall confirmation or the settings factory-reset page raise a
 * risk lock. No page text is read.
 */
class RiskAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val packageName = event.packageName?.toString()
        val className = event.className?.toString().orEmpty()
        LockOverlay.windowObserved(this, packageName)
        riskKind(packageName, className)?.let { RiskLockStore.lockForRisk(this, it) }
    }

    override fun onInterrupt() = Unit

    private fun riskKind(packageName: String?, className: String): String? = when {
        packageName in INSTALLER_PACKAGES && "Uninstall" in className -> "uninstall_attempt"
        packageName == "com.android.settings" && RESET_PAGES.any { it in className } -> "reset_page_detected"
        else -> null
    }

    private companion object {
        val INSTALLER_PACKAGES = setOf("com.android.packageinstaller", "com.google.android.packageinstaller")
        val RESET_PAGES = listOf("MasterClear", "FactoryReset")
    }
}
