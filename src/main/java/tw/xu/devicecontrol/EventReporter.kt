/*
 * Keeps a queue of device events in the xu_events preferences and sends them to the server one at
 * a time. record appends an event, trims the queue to the newest 100 and enqueues a heartbeat.
 * flush reads the next event, sends it outside any monitor, then removes it. Both functions take
 * the ConfigStore monitor before the EventReporter monitor. Before each read or write, flush
 * checks that the server URL and device secret still match the ones it started with, so a change
 * of enrollment stops it.
 */
package tw.xu.devicecontrol

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Deduplicated event queue kept in shared preferences, holding at most the last 100 events.
 */
object EventReporter {
    private const val KEY = "pending"
    private val flushLock = ReentrantLock()
    fun record(context: Context, kind: String, detail: String? = null) { synchronized(ConfigStore) { synchronized(this) {
        if (!Management.active(context)) return
        val preferences = context.getSharedPreferences("xu_events", Context.MODE_PRIVATE)
        val now = SystemClock.elapsedRealtime()
        val last = preferences.getLong("seen_$kind", -30_000L)
        // Per-kind throttle on elapsed time. With last = 100000, a call at 120000 is dropped and
        // one at 130000 is kept. The -30000 default lets the first event of each kind through,
        // because elapsed time is never negative.
        if (now in last until (last + 30_000L)) return
        val events = pending(context).toMutableList()
        events += DeviceEvent(kind, detail?.take(250), false, TrustedClock.now(context))
        preferences.edit().putLong("seen_$kind", now)
            .putString(KEY, JsonCodec.json.encodeToString(events.takeLast(100))).commit()
        HeartbeatWorker.enqueueNow(context)
    } } }

    /**
     * Send queued events one at a time. Remove an event only after it was sent or rejected with 400.
     * Return immediately if the bounded lock wait expires.
     */
    fun flush(
        context: Context,
        serverUrl: String? = ConfigStore.serverUrl(context),
        deviceSecret: String? = ConfigStore.deviceSecret(context),
        lockWaitMs: Long = 0,
        priorityKind: String? = null,
        shouldContinue: () -> Boolean = { true },
        send: (DeviceEvent) -> Unit = { event -> ApiClient(context).event(event, serverUrl, deviceSecret) },
    ) {
        // With the default wait of 0, a flush that finds another flush running returns at once.
        if (!flushLock.tryLock(lockWaitMs, TimeUnit.MILLISECONDS)) return
        try {
            while (shouldContinue()) {
                // A return inside these blocks exits flush itself, and the finally block still
                // releases flushLock.
                val event = synchronized(ConfigStore) {
                    if (!Management.active(context) || !flushSameEnrollment(context, serverUrl, deviceSecret)) return
                    synchronized(EventReporter) {
                        pending(context).let { list -> list.firstOrNull { it.kind == priorityKind } ?: list.firstOrNull() }
                    }
                } ?: return
                try {
                    // Sending runs outside both monitors, so record is not blocked during the
                    // network call. Any error other than a 400 ApiException propagates and leaves
                    // the event queued.
                    send(event)
                } catch (error: ApiException) {
                    // A 400 rejection is counted and the event is dropped from the queue.
                    if (error.statusCode != 400) throw error
                    synchronized(ConfigStore) {
                        if (!flushSameEnrollment(context, serverUrl, deviceSecret)) return
                        val preferences = context.getSharedPreferences("xu_events", Context.MODE_PRIVATE)
                        preferences.edit().putInt("rejected_count", preferences.getInt("rejected_count", 0) + 1).commit()
                    }
                }
                synchronized(ConfigStore) {
                    if (!flushSameEnrollment(context, serverUrl, deviceSecret)) return
                    synchronized(EventReporter) {
                        // remove deletes only the first entry equal to the sent event, so events
                        // that record appended during the send stay queued.
                        context.getSharedPreferences("xu_events", Context.MODE_PRIVATE).edit()
                            .putString(KEY, JsonCodec.json.encodeToString(pending(context).toMutableList().also { it.remove(event) }))
                            .commit()
                    }
                }
            }
        } finally {
            flushLock.unlock()
        }
    }
    private fun flushSameEnrollment(context: Context, serverUrl: String?, deviceSecret: String?): Boolean =
        ConfigStore.serverUrl(context) == serverUrl && ConfigStore.deviceSecret(context) == deviceSecret

    /**
     * An absent or unreadable queue reads as empty, so the next record rewrites it with just the
     * new event.
     */
    private fun pending(context: Context): List<DeviceEvent> = runCatching {
        JsonCodec.json.decodeFromString<List<DeviceEvent>>(
            context.getSharedPreferences("xu_events", Context.MODE_PRIVATE).getString(KEY, "[]")!!
        )
    }.getOrDefault(emptyList())
    @Synchronized
    fun clear(context: Context) = context.getSharedPreferences("xu_events", Context.MODE_PRIVATE).edit().clear().apply()
}
