package tw.xu.devicecontrol

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

class UpdateTest : AppTestBase() {
    private val signer = Signature(byteArrayOf(1, 2, 3, 4))
    private val signerDigest = Base64.encodeToString(
        MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
    )
    private val sessions get() = app.packageManager.packageInstaller.allSessions

    @Before
    fun signedDownload() {
        enrolled()
        val info = PackageInfo().apply {
            signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signer)) }
        }
        shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, "update.apk").absolutePath, info)
    }

    private fun offer(digest: String) {
        respond("""{"desiredState":"unlocked","latestVersionCode":52,"apkUrl":"$serverUrl/app.apk","apkSha256":"$digest"}""")
        respond("apk bytes")
        heartbeat()
    }

    @Test
    fun newerVersionWithoutInstallPermissionPostsNotice() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        offer(signerDigest)
        assertNotNull(notice("Compass 有新版"))
        assertEquals(1, server.requestCount)
        assertTrue(sessions.isEmpty())
    }

    @Test
    fun matchingApkIsInstalledAndMismatchRefusedThenRetried() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        offer("someone-else")
        request()
        assertEquals("/app.apk", request().path)
        assertTrue(sessions.isEmpty())

        offer(signerDigest)
        assertEquals(4, server.requestCount)
        assertEquals(1, sessions.size)
    }

    @Test
    fun pendingUserActionBecomesUpdateNotice() {
        UpdateInstallReceiver().onReceive(
            app,
            Intent(UpdateInstallReceiver.ACTION)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")),
        )
        assertNotNull(notice("Compass 有新版可安裝"))
    }
}
