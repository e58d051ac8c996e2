package tw.xu.devicecontrol

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.WindowManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The app as Robolectric runs it, with WorkManager's test driver and a management server on localhost. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val server = MockWebServer()
    protected val serverUrl get() = "http://localhost:${server.port}"

    @Before
    fun startApp() {
        server.start(InetAddress.getByName("localhost"), 0)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    @After
    fun stopApp() {
        server.shutdown()
        // The overlay lives as long as the process; each test starts without it.
        LockOverlay.hide()
        idleMain()
    }

    /** An enrolled device with consent for the test server, as enrollment leaves it. */
    protected fun enrolled() {
        ConsentStore.accept(app, serverUrl)
        ConfigStore.saveProvisioning(app, serverUrl, "token-1", "")
        ConfigStore.saveEnrollment(app, EnrollResponse("DEV-001", "secret-1"))
    }

    protected fun allowOverlay() = ShadowSettings.setCanDrawOverlays(true)

    protected fun overlayViews(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    protected fun notice(title: String): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }

    /** The services the app started, and stopped, since the last call. */
    protected fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toSet()
    protected fun stoppedServices() = generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toSet()

    protected fun respond(body: String, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    protected fun request(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    protected fun RecordedRequest.json(): JsonObject = Json.parseToJsonElement(body.readUtf8()).jsonObject

    protected fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    protected fun pendingWork(uniqueName: String): WorkInfo? =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get().lastOrNull { !it.state.isFinished }

    /** Runs the queued unique work as WorkManager would once the network is up; returns where it ended. */
    protected fun runWork(uniqueName: String): WorkInfo {
        val id = pendingWork(uniqueName)!!.id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        val manager = WorkManager.getInstance(app)
        val deadline = System.currentTimeMillis() + 20_000
        var info = manager.getWorkInfoById(id).get()!!
        while (!(info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) &&
            System.currentTimeMillis() < deadline
        ) {
            Thread.sleep(20)
            info = manager.getWorkInfoById(id).get()!!
        }
        idleMain()
        return info
    }

    protected fun heartbeat(): WorkInfo {
        HeartbeatWorker.enqueueNow(app)
        return runWork("xu-heartbeat-once")
    }
}
