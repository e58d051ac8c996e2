/*
 * Collapses repeated network callbacks into single edge events. lost starts false, so the first
 * onAvailable yields null. After that, a name is returned only when the state flips: lost then
 * available gives "network_lost" then "network_restored", while a second onLost in a row gives
 * null.
 */
package tw.xu.devicecontrol

class NetworkTransitions {
    private var lost = false
    fun onLost(): String? {
        if (lost) return null
        lost = true
        return "network_lost"
    }

    fun onAvailable(): String? {
        if (!lost) return null
        lost = false
        return "network_restored"
    }
}
