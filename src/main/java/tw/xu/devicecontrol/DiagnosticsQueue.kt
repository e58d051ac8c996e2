/*
 * Persists a JSON list of diagnostic snapshots in private preferences, capped at the newest 100;
 * synchronized methods keep each read-modify-write from interleaving with another.
 */
package tw.xu.devicecontrol

import android.content.Context
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

object DiagnosticsQueue {
    private fun prefs(context: Context) =
        context.getSharedPreferences("xu_diagnostics", Context.MODE_PRIVATE)

    @Synchronized fun pending(context: Context): List<DiagnosticEntry> =
        runCatching {
            JsonCodec.json.decodeFromString<List<DiagnosticEntry>>(
                prefs(context).getString("pending", "[]") ?: "[]",
            )
        }.getOrDefault(emptyList()).takeLast(100)

    @Synchronized fun record(context: Context, snapshot: DeviceDiagnostics) {
        // Nothing is recorded unless Management.active returns true.
        if (!Management.active(context)) return
        // With 100 stored, appending a 101st entry and then keeping the last 100 drops the oldest
        // one.
        save(context, (pending(context) + DiagnosticEntry(UUID.randomUUID().toString(), snapshot)).takeLast(100))
    }

    @Synchronized fun acknowledge(context: Context, ids: Set<String>) {
        save(context, pending(context).filterNot { it.id in ids })
    }

    @Synchronized fun clear(context: Context) {
        prefs(context).edit().clear().commit()
    }

    private fun save(context: Context, entries: List<DiagnosticEntry>) {
        prefs(context).edit().putString("pending", JsonCodec.json.encodeToString(entries)).commit()
    }
}
