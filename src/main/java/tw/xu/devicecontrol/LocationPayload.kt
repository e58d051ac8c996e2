package tw.xu.devicecontrol

import kotlinx.serialization.Serializable

/**
 * Through JsonCodec a null accuracyM is omitted, while recordedAt and source must always be
 * present.
 */
@Serializable
data class LocationPayload(
    val lat: Double,
    val lng: Double,
    val accuracyM: Double? = null,
    val recordedAt: String,
    val source: String,
)
