/*
 * Serializable enrollment reply carrying deviceCode and deviceSecret; config falls back to
 * DeviceConfig() when omitted.
 */
package tw.xu.devicecontrol

import kotlinx.serialization.Serializable

@Serializable
data class EnrollResponse(
    val deviceCode: String,
    val deviceSecret: String,
    val config: DeviceConfig = DeviceConfig(),
)
