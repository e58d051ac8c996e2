package tw.xu.devicecontrol

import android.content.BroadcastReceiver
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ManagementTest : AppTestBase() {
    private fun airplaneMode(on: Boolean) {
        app.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on))
        idleMain()
    }

    @Test
    fun broadcastIsQueuedOnceAndPostedAfterHeartbeat() {
        enrolled()
        Robolectric.buildService(ManagementService::class.java).create().startCommand(0, 1)
        airplaneMode(true)
        airplaneMode(true)
        respond("""{"desiredState":"unlocked"}""")
        respond("{}")
        runWork("xu-heartbeat-once")
        assertEquals("/api/device/heartbeat", request().path)
        val event = request()
        assertEquals("/api/device/event", event.path)
        assertEquals("airplane_mode_on", event.json()["kind"]!!.jsonPrimitive.content)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun rejectedEventIsDroppedAndFailedEventKept() {
        enrolled()
        EventReporter.record(app, "time_changed")
        respond("{}", 500)
        assertTrue(runCatching { EventReporter.flush(app) }.isFailure)
        respond("{}", 400)
        EventReporter.flush(app)
        EventReporter.flush(app)
        assertEquals("time_changed", request().json()["kind"]!!.jsonPrimitive.content)
        assertEquals("time_changed", request().json()["kind"]!!.jsonPrimitive.content)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun serviceStopsItselfWhenManagementIsNotActive() {
        val service = Robolectric.buildService(ManagementService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun bootRestoresServiceOverlayAndHeartbeats() {
        enrolled()
        allowOverlay()
        StateStore.setLocked(app, true)
        // Robolectric resolves but does not deliver to manifest receivers: deliver as the system would.
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        app.packageManager.queryBroadcastReceivers(boot, 0).forEach {
            (Class.forName(it.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, boot)
        }
        idleMain()
        assertEquals(setOf(ManagementService::class.java.name), startedServices())
        assertEquals(1, overlayViews().size)
        assertNotNull(pendingWork("xu-heartbeat-periodic"))
        assertNotNull(pendingWork("xu-heartbeat-once"))
    }

    @Test
    fun syncPushEnqueuesHeartbeatAndNewTokenIsSent() {
        val fcm = Robolectric.buildService(FcmService::class.java).create().get()
        val sync = RemoteMessage.Builder("device").addData("action", "sync").build()
        fcm.onMessageReceived(sync)
        assertNull(pendingWork("xu-heartbeat-once"))
        enrolled()
        fcm.onMessageReceived(sync)
        assertNotNull(pendingWork("xu-heartbeat-once"))

        fcm.onNewToken("fcm-token-2")
        respond("""{"desiredState":"unlocked"}""")
        runWork("xu-heartbeat-once")
        assertEquals("fcm-token-2", request().json()["fcmToken"]!!.jsonPrimitive.content)
    }

    @Test
    fun managementIsActiveOnlyWithConsentForStoredServerSecretAndNotRetired() {
        enrolled()
        assertTrue(Management.active(app))
        ConsentStore.accept(app, "https://other.example.com")
        assertFalse(Management.active(app))
        ConsentStore.accept(app, "$serverUrl/")
        assertTrue(Management.active(app))
        StateStore.setRetired(app, true)
        assertFalse(Management.active(app))
        StateStore.setRetired(app, false)
        ConsentStore.clear(app)
        ConfigStore.saveProvisioning(app, serverUrl, "token-1", "")
        ConsentStore.accept(app, serverUrl)
        app.getSharedPreferences("xu_config", 0).edit().remove("device_secret").commit()
        assertFalse(Management.active(app))
    }
}
