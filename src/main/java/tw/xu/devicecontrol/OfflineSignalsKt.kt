@file:JvmName("OfflineSignalsKt")

package tw.xu.devicecontrol

/**
 * No event is produced without a baseline or when the state is unchanged.
 */
fun locationTransition(previous: Boolean?, current: Boolean): String? = when {
    previous == null || previous == current -> null
    current -> "location_enabled"
    else -> "location_disabled"
}
