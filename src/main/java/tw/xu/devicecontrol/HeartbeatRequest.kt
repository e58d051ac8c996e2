package tw.xu.devicecontrol

import kotlinx.serialization.Serializable

/**
 * Only state is required; every other field defaults to null, so heartbeats may omit it.
 */
@Serializable
data class HeartbeatRequest(
    val state: String,
    val consent: ConsentReceipt? = null,
    val riskLock: RiskLock? = null,
    val osVersion: String? = null,
    val appVersion: String? = null,
    val fcmToken: String? = null,
    val battery: Int? = null,
    val location: LocationPayload? = null,
    val diagnostics: DeviceDiagnostics? = null,
    val diagnosticsHistory: List<DiagnosticEntry>? = null,
)
