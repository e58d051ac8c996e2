package tw.xu.devicecontrol

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.work.WorkInfo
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
import org.robolectric.android.controller.ActivityController

class StatusActivityTest : AppTestBase() {
    private fun open(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(StatusActivity::class.java, intent.setClass(app, StatusActivity::class.java)).setup()

    private fun ActivityController<StatusActivity>.text(id: Int) = get().findViewById<TextView>(id).text.toString()

    private fun ActivityController<StatusActivity>.agree(server: String, token: String) {
        get().findViewById<TextView>(R.id.server_url).text = server
        get().findViewById<TextView>(R.id.enroll_token).text = token
        get().findViewById<View>(R.id.agree_button).performClick()
    }

    @Test
    fun screenShowsStatusFieldsAndConsent() {
        val screen = open()
        assertTrue(screen.text(R.id.status_text).contains("尚未註冊"))
        assertEquals(ConsentStore.text, screen.text(R.id.consent_text))
        for (id in listOf(R.id.server_url, R.id.enroll_token, R.id.agree_button)) {
            assertTrue(screen.get().findViewById<View>(id).isShown)
        }
    }

    @Test
    fun agreeEnrollsAndShowsDeviceCode() {
        val screen = open()
        screen.agree("$serverUrl/", "token-1")
        assertTrue(ConsentStore.accepted(app, serverUrl))
        respond("""{"deviceCode":"XU-0001","deviceSecret":"secret-9"}""")
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("xu-enroll").state)
        val sent = request()
        assertEquals("/api/device/enroll", sent.path)
        val body = sent.json()
        assertEquals("token-1", body["enrollToken"]!!.jsonPrimitive.content)
        assertEquals(serverUrl, body["consent"]!!.jsonObject["serverUrl"]!!.jsonPrimitive.content)
        assertNotNull(pendingWork("xu-heartbeat-periodic"))
        screen.pause().resume()
        assertTrue(screen.text(R.id.status_text).contains("XU-0001"))
        assertFalse(screen.get().findViewById<View>(R.id.enroll_group).isShown)
    }

    @Test
    fun blankTokenShowsErrorAndStoresNothing() {
        val screen = open()
        screen.agree(serverUrl, " ")
        assertTrue(screen.text(R.id.error_text).isNotBlank())
        assertFalse(ConsentStore.accepted(app, serverUrl))
        assertNull(ConfigStore.serverUrl(app))
        assertNull(pendingWork("xu-enroll"))
    }

    @Test
    fun rejectedTokenShowsEnrollmentError() {
        val screen = open()
        screen.agree(serverUrl, "used-token")
        respond("{}", 409)
        assertEquals(WorkInfo.State.FAILED, runWork("xu-enroll").state)
        screen.pause().resume()
        assertEquals(ConfigStore.enrollmentError(app), screen.text(R.id.error_text))
        assertTrue(screen.text(R.id.error_text).contains("註冊代碼無效"))
    }

    @Test
    fun enrollLinkAndProvisioningJsonFillFields() {
        val link = open(Intent(Intent.ACTION_VIEW, Uri.parse("xudevicecontrol://enroll?server=https%3A%2F%2Fmdm.example.com%2F&token=abc-123")))
        assertEquals("https://mdm.example.com", link.text(R.id.server_url))
        assertEquals("abc-123", link.text(R.id.enroll_token))
        val json = open(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, """{"serverUrl":"$serverUrl","enrollToken":"t-9"}"""))
        assertEquals(serverUrl, json.text(R.id.server_url))
        assertEquals("t-9", json.text(R.id.enroll_token))
    }

    @Test
    fun enrollLinkNeedsOwnSchemeHttpsServerAndOnlyServerAndToken() {
        assertNotNull(ProvisioningFlow.parseLink("xudevicecontrol://enroll?token=t%2B1&server=https%3A%2F%2Fmdm.example.com"))
        assertNull(ProvisioningFlow.parseLink("https://enroll?server=https%3A%2F%2Fmdm.example.com&token=abc"))
        assertNull(ProvisioningFlow.parseLink("xudevicecontrol://enroll?server=$serverUrl&token=abc"))
        assertNull(ProvisioningFlow.parseLink("xudevicecontrol://enroll?server=https%3A%2F%2Fmdm.example.com&token=abc&x=1"))
        assertNull(ProvisioningFlow.parseLink("xudevicecontrol://enroll?server=https%3A%2F%2Fmdm.example.com&token="))
    }

    @Test
    fun checkUpdateClearsAttemptAndSendsHeartbeat() {
        enrolled()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val attempts = app.getSharedPreferences("xu_update", 0)
        attempts.edit().putInt("attempted_version_code", 52).commit()
        open().get().findViewById<View>(R.id.check_update_button).performClick()
        assertFalse(attempts.contains("attempted_version_code"))
        assertNotNull(pendingWork("xu-heartbeat-once"))
    }
}
