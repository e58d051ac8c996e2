/*
 * Stores two boolean flags, locked and retired, in private shared preferences, both false until
 * set. It also compares a desired state string against the current lock flag to decide whether a
 * change is needed. Writes use apply(), so they are saved asynchronously.
 */
package tw.xu.devicecontrol

import android.content.Context

object StateStore {
    private const val PREFS = "xu_state"
    private const val KEY_LOCKED = "locked"
    private const val KEY_RETIRED = "retired"

    fun isLocked(context: Context): Boolean = prefs(context).getBoolean(KEY_LOCKED, false)

    fun setLocked(context: Context, locked: Boolean) {
        prefs(context).edit().putBoolean(KEY_LOCKED, locked).apply()
    }

    fun isRetired(context: Context): Boolean = prefs(context).getBoolean(KEY_RETIRED, false)

    fun setRetired(context: Context, retired: Boolean) {
        prefs(context).edit().putBoolean(KEY_RETIRED, retired).apply()
    }


    fun state(context: Context): String {
        return if (isLocked(context)) "locked" else "unlocked"
    }

    /**
     * Returns true to lock, false to unlock, and null when nothing should change. Any string other
     * than "locked" or "unlocked" also gives null. For example, currentLocked=false with "locked"
     * gives true, while currentLocked=true with "locked" gives null.
     */
    fun shouldApply(currentLocked: Boolean, desiredState: String): Boolean? {
        return when (desiredState) {
            "locked" -> if (currentLocked) null else true
            "unlocked" -> if (currentLocked) false else null
            else -> null
        }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
