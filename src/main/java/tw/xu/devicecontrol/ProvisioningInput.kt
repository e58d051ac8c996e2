/*
 * Serializable server URL, enrollment token and platform, defaulting to android.
 */
package tw.xu.devicecontrol

import kotlinx.serialization.Serializable

@Serializable data class ProvisioningInput(val serverUrl: String, val enrollToken: String, val platform: String = "android")
