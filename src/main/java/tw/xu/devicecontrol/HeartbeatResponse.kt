/*
 * Holds the heartbeat reply, decoded with kotlinx.serialization; only desiredState has no default,
 * so decoding fails without it.
 */
package tw.xu.devicecontrol

import kotlinx.serialization.Serializable

/**
 * Absent keys take their defaults: nulls, false, zero, "0" for smsCounter, or a new DeviceConfig.
 */
@Serializable
data class HeartbeatResponse(
    val manualSequence: Long? = null,
    val riskLockAckId: String? = null,
    val diagnosticsAckIds: List<String>? = null,
    val desiredState: String,
    val locateNow: Boolean = false,
    val serverTime: String? = null,
    val smsCounter: String = "0",
    val config: DeviceConfig = DeviceConfig(),
    val latestVersionCode: Int? = null,
    val latestVersionName: String? = null,
    val apkUrl: String? = null,
    val apkSha256: String? = null,
    val ringActive: Boolean = false,
    val ringSequence: Long = 0,
    val ringText: String = "",
)
