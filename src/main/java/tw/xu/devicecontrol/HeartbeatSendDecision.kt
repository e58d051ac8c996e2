package tw.xu.devicecontrol

internal fun shouldSendStateFollowup(
    stateBeforeResponse: String,
    stateAfterResponse: String,
): Boolean = stateBeforeResponse != stateAfterResponse

internal fun heartbeatLocationSendAction(
    locateNow: Boolean,
    hasLocation: Boolean,
): HeartbeatLocationSendAction = when {
    // A location in hand wins over locateNow; retry only when one was requested but is missing.
    hasLocation -> HeartbeatLocationSendAction.LOCATION
    locateNow -> HeartbeatLocationSendAction.LOCATE_RETRY
    else -> HeartbeatLocationSendAction.DIAGNOSTICS
}
