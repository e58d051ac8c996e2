@file:JvmName("DoorbellControllerKt")

package tw.xu.devicecontrol

/** What to do when a directive arrives, based only on values that outlive the process. */
fun ringAction(ringActive: Boolean, ringSequence: Long, lastHandled: Long): RingAction = when {
    // Equal or older sequences are ignored. For example, with 5 handled, a directive carrying 5 is
    // NOOP and 6 acts.
    ringSequence <= lastHandled -> RingAction.NOOP
    ringActive -> RingAction.START
    else -> RingAction.STOP
}

/**
 * How to carry out an action.
 *
 * A start refreshes the service when it is already running and starts it
 * otherwise.
 */
fun ringDispatch(action: RingAction, serviceRunning: Boolean): RingDispatch = when (action) {
    RingAction.NOOP -> RingDispatch.NONE
    RingAction.STOP -> RingDispatch.STOP_SERVICE
    RingAction.START -> if (serviceRunning) RingDispatch.REFRESH_SERVICE else RingDispatch.START_SERVICE
}
