package tw.xu.devicecontrol

import android.Manifest
import android.app.AlarmManager
import android.location.Location
import android.location.LocationManager
import androidx.work.WorkInfo
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HeartbeatTest : AppTestBase() {
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Test
    fun heartbeatReportsStateAndAppliesResponse() {
        enrolled()
        respond("""{"desiredState":"unlocked","serverTime":"2030-01-01T00:00:00Z","config":{"heartbeatMin":30}}""")
        assertEquals(WorkInfo.State.SUCCEEDED, heartbeat().state)
        val sent = request()
        assertEquals("/api/device/heartbeat", sent.path)
        assertEquals("Bearer secret-1", sent.getHeader("Authorization"))
        val body = sent.json()
        assertEquals("unlocked", body["state"]!!.jsonPrimitive.content)
        assertEquals(serverUrl, body["consent"]!!.jsonObject["serverUrl"]!!.jsonPrimitive.content)
        assertTrue(body.containsKey("diagnostics"))
        assertEquals(1, server.requestCount)
        assertEquals(30L, ConfigStore.heartbeatMin(app))
        assertTrue(TrustedClock.now(app).startsWith("2030-01-01T00:00"))
        assertNotNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun failedSendQueuesDiagnosticsUntilAcknowledged() {
        enrolled()
        respond("{}", 500)
        assertEquals(WorkInfo.State.ENQUEUED, heartbeat().state)
        val queued = DiagnosticsQueue.pending(app).single()
        request()

        respond("""{"desiredState":"unlocked","diagnosticsAckIds":["${queued.id}"]}""")
        heartbeat()
        val history = request().json()["diagnosticsHistory"]!!.jsonArray
        assertEquals(queued.id, history.single().jsonObject["id"]!!.jsonPrimitive.content)
        assertTrue(DiagnosticsQueue.pending(app).isEmpty())
    }

    @Test
    fun locateNowSendsFreshFix() {
        enrolled()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 25.03; longitude = 121.56; accuracy = 8f; time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        respond("""{"desiredState":"unlocked","locateNow":true}""")
        respond("""{"desiredState":"unlocked"}""")
        heartbeat()
        request()
        val location = request().json()["location"]!!.jsonObject
        assertEquals("android_gps", location["source"]!!.jsonPrimitive.content)
        assertEquals("25.03", location["lat"]!!.jsonPrimitive.content)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun locateNowWithoutFixReportsLocationUnavailable() {
        enrolled()
        respond("""{"desiredState":"unlocked","locateNow":true}""")
        respond("""{"desiredState":"unlocked"}""")
        heartbeat()
        request()
        val followup = request().json()
        assertNull(followup["location"])
        assertEquals("unavailable", followup["diagnostics"]!!.jsonObject["locationResult"]!!.jsonPrimitive.content)
    }

    @Test
    fun retireReleasesEverythingAndLaterPushesDoNothing() {
        enrolled()
        allowOverlay()
        StateStore.setLocked(app, true)
        DiagnosticsQueue.record(app, DeviceDiagnostics.capture(app, false))
        respond("""{"desiredState":"retired"}""")
        assertEquals(HeartbeatRunner.RunResult.RETIRED, runBlocking { HeartbeatRunner.runOnce(app) })
        assertTrue(StateStore.isRetired(app))
        assertFalse(StateStore.isLocked(app))
        assertNull(ConsentStore.receipt(app))
        assertTrue(DiagnosticsQueue.pending(app).isEmpty())
        assertFalse(Management.active(app))
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals(setOf(ManagementService::class.java.name, DoorbellService::class.java.name), stoppedServices())

        Robolectric.buildService(FcmService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("device").addData("action", "sync").build())
        assertNull(pendingWork("xu-heartbeat-once"))
        assertEquals(HeartbeatRunner.RunResult.RETIRED, runBlocking { HeartbeatRunner.runOnce(app) })
        assertEquals(1, server.requestCount)
    }

    @Test
    fun heartbeatWithoutEnrollmentSendsNothing() {
        assertEquals(HeartbeatRunner.RunResult.NOT_CONFIGURED, runBlocking { HeartbeatRunner.runOnce(app) })
        ConsentStore.accept(app, serverUrl)
        ConfigStore.saveProvisioning(app, serverUrl, "token-1", "")
        assertEquals(HeartbeatRunner.RunResult.NOT_CONFIGURED, runBlocking { HeartbeatRunner.runOnce(app) })
        assertEquals(0, server.requestCount)
    }
}
