/*
 * Request body sent at enrollment, serialized with kotlinx.serialization; fcmToken and consent
 * default to null, so callers may leave them out.
 */
package tw.xu.devicecontrol

import kotlinx.serialization.Serializable

@Serializable
data class EnrollRequest(
    val enrollToken: String,
    val platform: String,
    val androidId: String,
    val model: String,
    val osVersion: String,
    val appVersion: String,
    val fcmToken: String? = null,
    val consent: ConsentReceipt? = null,
)
