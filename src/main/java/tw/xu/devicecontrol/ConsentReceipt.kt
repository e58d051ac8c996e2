/*
 * Serializable record of one accepted consent, as built by ConsentStore.receipt.
 */
package tw.xu.devicecontrol

import kotlinx.serialization.Serializable

@Serializable
data class ConsentReceipt(val version: String, val textSha256: String, val acceptedAt: String, val serverUrl: String)
