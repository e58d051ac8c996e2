/*
 * Anchors time to a server-supplied instant. update records that instant with elapsedRealtime and
 * the boot count, and now projects it forward by elapsed time, falling back to the device clock.
 */
package tw.xu.devicecontrol

import android.content.Context
import android.os.SystemClock
import android.provider.Settings

import java.time.Instant

object TrustedClock {
    fun update(context: Context, serverTime: String?) {
        // A null or unparseable string makes runCatching yield null, leaving any stored anchor
        // untouched.
        val parsed = runCatching { Instant.parse(serverTime) }.getOrNull() ?: return
        context.getSharedPreferences("xu_clock", Context.MODE_PRIVATE).edit()
            .putLong("server", parsed.toEpochMilli())
            .putLong("elapsed", SystemClock.elapsedRealtime())
            .putInt("boot", boot(context))
            .apply()
    }

    fun now(context: Context): String {
        val p = context.getSharedPreferences("xu_clock", Context.MODE_PRIVATE)
        val server = p.getLong("server", 0)
        // elapsedRealtime restarts at each boot, so the anchor is used only while the boot count
        // matches.
        if (server <= 0 || p.getInt("boot", -1) != boot(context)) return Instant.now().toString()
        // For example, server 1,000,000 stored at elapsed 5,000, read at elapsed 65,000, gives
        // 1,060,000 ms.
        return Instant.ofEpochMilli(server + SystemClock.elapsedRealtime() - p.getLong("elapsed", 0)).toString()
    }

    private fun boot(context: Context) = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)
}
