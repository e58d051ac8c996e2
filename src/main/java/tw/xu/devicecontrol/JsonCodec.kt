package tw.xu.devicecontrol

import kotlinx.serialization.json.Json

object JsonCodec {
    /**
     * Unknown incoming fields are ignored, and nulls and default values are left out when
     * encoding.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = false
    }
}
