package tw.xu.devicecontrol

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.ContextCompat

object DoorbellController {
    private const val PREFS = "xu_doorbell"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun ringText(context: Context): String = prefs(context).getString("ring_text", "").orEmpty()
    fun isRinging(context: Context): Boolean = prefs(context).getBoolean("ring_active", false)

    /**
     * Applies the ring directive carried by a heartbeat response.
     *
     * The sequence is committed as handled before the service call.
     */
    fun applyResponse(context: Context, response: HeartbeatResponse): Any = synchronized(this) {
        val preferences = prefs(context)
        // With the default of 0, any first sequence above 0 counts as new.
        val previouslyHandled = preferences.getLong("last_handled_ring_sequence", 0)
        val action = ringAction(response.ringActive, response.ringSequence, previouslyHandled)
        // Only START and STOP record the sequence. A replayed response with the same sequence then
        // becomes NOOP, even if the service call below fails.
        if (action == RingAction.START) {
            preferences.edit()
                .putLong("last_handled_ring_sequence", response.ringSequence)
                .putBoolean("ring_active", true)
                .putString("ring_text", response.ringText)
                .commit()
        } else if (action == RingAction.STOP) {
            preferences.edit()
                .putLong("last_handled_ring_sequence", response.ringSequence)
                .putBoolean("ring_active", false)
                .commit()
        }

        // NOOP still reaches this when and maps to NONE, leaving the service untouched.
        when (ringDispatch(action, DoorbellService.isRunning())) {
            // A failed start is caught and returned as a failed Result, not thrown.
            RingDispatch.START_SERVICE -> runCatching {
                ContextCompat.startForegroundService(context, Intent(context, DoorbellService::class.java))
            }
            RingDispatch.REFRESH_SERVICE -> {
                if (!DoorbellService.refreshRinging(response.ringText)) {
                    // The refresh did not reach a running service. The sequence is
                    // already committed as handled, so start the service again
                    // instead of dropping the directive.
                    runCatching {
                        ContextCompat.startForegroundService(context, Intent(context, DoorbellService::class.java))
                    }
                } else Unit
            }
            RingDispatch.STOP_SERVICE -> runCatching {
                context.stopService(Intent(context, DoorbellService::class.java))
            }
            RingDispatch.NONE -> Unit
        }
    }

    fun stop(context: Context): Result<Boolean> = synchronized(this) {
        // The flag is cleared but the handled sequence is kept, so only a directive with a higher
        // sequence can ring again.
        prefs(context).edit().putBoolean("ring_active", false).commit()
        runCatching {
            context.stopService(Intent(context, DoorbellService::class.java))
        }
    }
}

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
