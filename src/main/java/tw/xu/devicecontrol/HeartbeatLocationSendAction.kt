/*
 * Lists three heartbeat location send actions.
 */
package tw.xu.devicecontrol

internal enum class HeartbeatLocationSendAction {
  LOCATION,
  LOCATE_RETRY,
  DIAGNOSTICS,
}
