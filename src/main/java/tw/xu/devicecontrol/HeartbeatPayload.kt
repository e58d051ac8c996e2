/*
 * Converts a HeartbeatRequest to and from JSON using the shared JsonCodec settings; decode throws
 * on malformed text.
 */
package tw.xu.devicecontrol

internal object HeartbeatPayload {
  fun encode(request: HeartbeatRequest): String = JsonCodec.json.encodeToString(HeartbeatRequest.serializer(), request)

  fun decode(value: String): HeartbeatRequest = JsonCodec.json.decodeFromString(HeartbeatRequest.serializer(), value)
}
