package tw.xu.devicecontrol

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import androidx.core.location.LocationManagerCompat
import java.time.Instant
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Null or unrecognised providers map to "android_fused", so the label is never empty.
 */
fun androidLocationSource(provider: String?): String = when (provider) {
    LocationManager.GPS_PROVIDER -> "android_gps"
    LocationManager.NETWORK_PROVIDER -> "android_network"
    else -> "android_fused"
}

/**
 * One heartbeat: reports the device's state to the server and carries out what the response
 * asks, with at most one follow-up heartbeat for a changed state or a locate request.
 */
object HeartbeatRunner {
    enum class RunResult { SENT, RETIRED, NOT_CONFIGURED }

    private const val FRESH_FIX_TIMEOUT_MS = 30_000L
    private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused")

    suspend fun runOnce(context: Context): RunResult {
        val app = context.applicationContext
        if (StateStore.isRetired(app)) return RunResult.RETIRED
        if (ConfigStore.serverUrl(app).isNullOrBlank() || ConfigStore.deviceSecret(app).isNullOrBlank()) {
            return RunResult.NOT_CONFIGURED
        }
        RiskDetector.check(app)
        val stateBefore = StateStore.state(app)
        val lastFix = lastKnownFix(app)
        val response = send(app, request(app, lastFix, DeviceDiagnostics.capture(app, lastFix != null)))
        if (!applyResponse(app, response)) return retire(app)

        if (shouldSendStateFollowup(stateBefore, StateStore.state(app)) || response.locateNow) {
            val freshFix = currentFix(app)
            val followup = when (heartbeatLocationSendAction(response.locateNow, freshFix != null)) {
                HeartbeatLocationSendAction.LOCATION -> request(app, freshFix, null)
                HeartbeatLocationSendAction.LOCATE_RETRY ->
                    request(app, null, DeviceDiagnostics.capture(app, false, locationAttempted = true))
                HeartbeatLocationSendAction.DIAGNOSTICS -> request(app, null, DeviceDiagnostics.capture(app, false))
            }
            if (!applyResponse(app, send(app, followup))) return retire(app)
        }

        HeartbeatAlarm.schedule(app, ConfigStore.heartbeatMin(app))
        Management.startService(app)
        return RunResult.SENT
    }

    private suspend fun request(context: Context, fix: Location?, diagnostics: DeviceDiagnostics?) = HeartbeatRequest(
        state = StateStore.state(context),
        consent = ConsentStore.receipt(context),
        riskLock = RiskLockStore.pending(context),
        osVersion = Build.VERSION.RELEASE,
        appVersion = appVersion(context),
        fcmToken = FcmTokenRefresher.ensureToken(context),
        battery = runCatching {
            context.getSystemService(BatteryManager::class.java).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        }.getOrNull()?.takeIf { it in 0..100 },
        location = fix?.let {
            LocationPayload(
                lat = it.latitude,
                lng = it.longitude,
                accuracyM = if (it.hasAccuracy()) it.accuracy.toDouble() else null,
                recordedAt = Instant.ofEpochMilli(it.time).toString(),
                source = androidLocationSource(it.provider),
            )
        },
        diagnostics = diagnostics,
        diagnosticsHistory = DiagnosticsQueue.pending(context),
    )

    /** A failed send queues a diagnostics snapshot for a later heartbeat, then fails the run. */
    private fun send(context: Context, request: HeartbeatRequest): HeartbeatResponse =
        try {
            ApiClient(context).heartbeat(request)
        } catch (error: Exception) {
            DiagnosticsQueue.record(context, request.diagnostics ?: DeviceDiagnostics.capture(context, request.location != null))
            throw error
        }

    /** Applies a response; false when the server retired this device. */
    private fun applyResponse(context: Context, response: HeartbeatResponse): Boolean {
        TrustedClock.update(context, response.serverTime)
        ConfigStore.saveConfig(context, response.config)
        DiagnosticsQueue.acknowledge(context, response.diagnosticsAckIds.orEmpty().toSet())
        if (response.desiredState == "retired") return false
        RiskLockStore.applyResponse(context, response)
        DoorbellController.applyResponse(context, response)
        AppUpdater.maybeUpdate(context, response)
        // Queued events are sent after the heartbeat; their failure does not undo it.
        runCatching { EventReporter.flush(context) }
        return true
    }

    private fun retire(context: Context): RunResult {
        LockController.unlock(context)
        StateStore.setRetired(context, true)
        HeartbeatAlarm.cancel(context)
        DoorbellController.stop(context)
        runCatching { context.stopService(Intent(context, ManagementService::class.java)) }
        Provisioner.releaseAdmin(context)
        ConsentStore.clear(context)
        DiagnosticsQueue.clear(context)
        EventReporter.clear(context)
        RiskLockStore.clear(context)
        return RunResult.RETIRED
    }

    private fun hasLocationPermission(context: Context) =
        Management.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            Management.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** The newest fix any provider still holds. */
    private fun lastKnownFix(context: Context): Location? {
        if (!hasLocationPermission(context)) return null
        val manager = context.getSystemService(LocationManager::class.java)
        return PROVIDERS.mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
    }

    /** Asks the first enabled provider for a new fix; null when none comes in time. */
    private suspend fun currentFix(context: Context): Location? {
        if (!hasLocationPermission(context)) return null
        val manager = context.getSystemService(LocationManager::class.java)
        val provider = PROVIDERS.firstOrNull { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) } ?: return null
        return withTimeoutOrNull(FRESH_FIX_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                val signal = androidx.core.os.CancellationSignal()
                continuation.invokeOnCancellation { signal.cancel() }
                runCatching {
                    LocationManagerCompat.getCurrentLocation(manager, provider, signal, Executor { it.run() }) {
                        if (continuation.isActive) continuation.resume(it)
                    }
                }.onFailure { if (continuation.isActive) continuation.resume(null) }
            }
        }
    }
}
