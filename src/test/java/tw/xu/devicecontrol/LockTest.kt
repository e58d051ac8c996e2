package tw.xu.devicecontrol

import android.content.Intent
import android.telephony.TelephonyManager
import android.view.accessibility.AccessibilityEvent
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class LockTest : AppTestBase() {
    @Before
    fun enrolledWithOverlay() {
        enrolled()
        allowOverlay()
    }

    private fun window(packageName: String, className: String = "$packageName.MainActivity") {
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        event.packageName = packageName
        event.className = className
        Robolectric.setupService(RiskAccessibilityService::class.java).onAccessibilityEvent(event)
        idleMain()
    }

    @Test
    fun serverLocksAndUnlocksAndOlderSequenceIsIgnored() {
        respond("""{"desiredState":"locked","manualSequence":2}""")
        respond("""{"desiredState":"locked","manualSequence":2}""")
        heartbeat()
        assertTrue(StateStore.isLocked(app))
        assertEquals(1, overlayViews().size)
        assertTrue(notice("設備已鎖定")!!.extras.getString("android.text")!!.contains("DEV-001"))
        request()
        assertEquals("locked", request().json()["state"]!!.jsonPrimitive.content)
        assertEquals(2, server.requestCount)

        respond("""{"desiredState":"unlocked","manualSequence":1}""")
        heartbeat()
        assertTrue(StateStore.isLocked(app))
        assertEquals(3, server.requestCount)

        respond("""{"desiredState":"unlocked","manualSequence":3}""")
        respond("""{"desiredState":"unlocked","manualSequence":3}""")
        heartbeat()
        assertFalse(StateStore.isLocked(app))
        assertEquals(0, overlayViews().size)
        assertNull(notice("設備已鎖定"))
    }

    @Test
    fun resetPageRaisesRiskLockThatOnlyItsAckClears() {
        respond("""{"desiredState":"unlocked","manualSequence":1}""")
        heartbeat()
        window("com.android.settings", "com.android.settings.Settings\$FactoryResetActivity")
        val risk = RiskLockStore.pending(app)!!
        assertEquals("reset_page_detected", risk.kind)
        assertTrue(StateStore.isLocked(app))
        assertEquals(1, overlayViews().size)
        request()

        respond("""{"desiredState":"unlocked","manualSequence":1,"riskLockAckId":"other"}""")
        runWork("xu-heartbeat-once")
        assertEquals(risk.id, request().json()["riskLock"]!!.jsonObject["id"]!!.jsonPrimitive.content)
        assertTrue(StateStore.isLocked(app))
        assertNotNull(RiskLockStore.pending(app))

        respond("""{"desiredState":"unlocked","manualSequence":1,"riskLockAckId":"${risk.id}"}""")
        respond("""{"desiredState":"unlocked","manualSequence":1}""")
        heartbeat()
        assertNull(RiskLockStore.pending(app))
        assertFalse(StateStore.isLocked(app))
    }

    @Test
    fun onlyUninstallConfirmAndResetPageRaiseRiskLocks() {
        respond("""{"desiredState":"unlocked","manualSequence":1}""")
        heartbeat()
        window("com.android.settings")
        window("com.example.uninstaller", "com.example.uninstaller.UninstallerActivity")
        assertNull(RiskLockStore.pending(app))
        window("com.google.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity")
        assertEquals("uninstall_attempt", RiskLockStore.pending(app)!!.kind)
    }

    @Test
    fun overlayStepsAsideForCallAndReturnsAfterIt() {
        StateStore.setLocked(app, true)
        Robolectric.buildService(ManagementService::class.java).create().startCommand(0, 1)
        fun phone(state: String) {
            app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
            idleMain()
        }
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idleMain()
        assertEquals(1, overlayViews().size)
        phone(TelephonyManager.EXTRA_STATE_RINGING)
        assertEquals(0, overlayViews().size)
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals(1, overlayViews().size)

        // A call whose end the phone state never reports: a stable app in front after the phone screen.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK)
        window("com.android.server.telecom")
        assertEquals(0, overlayViews().size)
        window("com.example.launcher")
        assertEquals(1, overlayViews().size)
    }
}
