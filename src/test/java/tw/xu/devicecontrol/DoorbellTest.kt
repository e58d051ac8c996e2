package tw.xu.devicecontrol

import android.app.Notification
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DoorbellTest : AppTestBase() {
    private fun ring(active: Boolean, sequence: Int, text: String = "") {
        respond("""{"desiredState":"unlocked","ringActive":$active,"ringSequence":$sequence,"ringText":"$text"}""")
        heartbeat()
    }

    private fun doorbellText() = notice("門鈴")!!.extras.getString(Notification.EXTRA_TEXT)

    @Before
    fun ringing() {
        enrolled()
        ring(true, 1, "請到門口")
        assertTrue(DoorbellService::class.java.name in startedServices())
    }

    @Test
    fun ringRunsServiceUntilServerStopsIt() {
        val service = Robolectric.buildService(DoorbellService::class.java).create().startCommand(0, 1)
        assertTrue(DoorbellService.isRunning())
        assertEquals("請到門口", shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))

        ring(true, 1, "舊的指令")
        assertFalse(DoorbellService::class.java.name in startedServices())
        ring(true, 2, "再按一次")
        assertFalse(DoorbellService::class.java.name in startedServices())
        assertEquals("再按一次", doorbellText())

        ring(false, 3)
        assertEquals(setOf(DoorbellService::class.java.name), stoppedServices())
        service.destroy()
        assertFalse(DoorbellService.isRunning())
    }

    @Test
    fun stopButtonStopsRinging() {
        val activity = Robolectric.buildActivity(StatusActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.stop_doorbell_button).performClick()
        assertFalse(DoorbellController.isRinging(app))
        assertEquals(setOf(DoorbellService::class.java.name), stoppedServices())
    }
}
