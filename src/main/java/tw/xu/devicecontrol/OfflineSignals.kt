/*
 * Listens for location-mode, shutdown and airplane-mode broadcasts and for default-network
 * changes, and records each change as an event through EventReporter. register sets up the
 * receiver and the network callback and records which ones succeeded, and unregister undoes only
 * those. The last known location state is kept in shared preferences, so a change is still
 * detected after a process restart. Network edges go through a NetworkTransitions instance created
 * on each register call.
 */
package tw.xu.devicecontrol

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.IOException

class OfflineSignals {
    /**
     * These flags let unregister skip anything that was never registered, because unregistering
     * something not registered throws.
     */
    private var receiverRegistered = false
    private var networkRegistered = false
    private var manager: ConnectivityManager? = null
    private var callback: ConnectivityManager.NetworkCallback? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                LocationManager.MODE_CHANGED_ACTION -> runCatching {
                    val manager = context.getSystemService(LocationManager::class.java)
                    val enabled = manager.isLocationEnabled
                    val shared = context.getSharedPreferences("xu_offline_signals", Context.MODE_PRIVATE)
                    // previous is null when no value is stored yet. locationTransition then
                    // returns null, so that first broadcast only stores the state.
                    val previous = if (shared.contains("location_enabled")) shared.getBoolean("location_enabled", enabled) else null
                    // commit writes synchronously, so the next broadcast reads the new state.
                    shared.edit().putBoolean("location_enabled", enabled).commit()
                    // A provider whose query throws counts as disabled. The detail string looks
                    // like "providers=gps,network", or "providers=none" when the list is empty.
                    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused")
                        .filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
                    locationTransition(previous, enabled)?.let {
                        EventReporter.record(context, it, "providers=${providers.joinToString(",").ifEmpty { "none" }}")
                    }
                }
                Intent.ACTION_SHUTDOWN -> {
                    // goAsync keeps the broadcast pending after onReceive returns. finish() is
                    // called outside runCatching, so it runs even when recording or uploading
                    // fails.
                    val result = goAsync()
                    val app = context.applicationContext
                    Thread({
                        runCatching {
                            // Everything below shares an 8-second budget. flush receives the time
                            // remaining (never negative), a check that the deadline has not
                            // passed, and a sender that throws once no time is left. Each
                            // ApiClient is built with the milliseconds still remaining.
                            val deadline = SystemClock.elapsedRealtime() + 8_000
                            val battery = runCatching {
                                // If the battery capture fails, the value becomes null and is
                                // reported as "unknown".
                                DeviceDiagnostics.capture(app, false).batteryPercent
                            }.getOrNull()
                            EventReporter.record(
                                app,
                                "device_shutdown",
                                "batteryPercent=${battery ?: "unknown"}",
                            )
                            val server = ConfigStore.serverUrl(app)
                            val secret = ConfigStore.deviceSecret(app)
                            EventReporter.flush(app, server, secret, (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L), "device_shutdown", {
                                SystemClock.elapsedRealtime() < deadline
                            }, { event ->
                                val remaining = deadline - SystemClock.elapsedRealtime()
                                if (remaining <= 0) throw IOException("關機上報窗口已結束")
                                ApiClient(app, remaining).event(event, server, secret)
                            })
                        }
                        result.finish()
                    }, "xu-shutdown-beacon").start()
                }
                // Broadcasts without a "state" extra are ignored instead of being read as off.
                Intent.ACTION_AIRPLANE_MODE_CHANGED -> if (intent.hasExtra("state")) {
                    EventReporter.record(
                        context,
                        if (intent.getBooleanExtra("state", false)) "airplane_mode_on" else "airplane_mode_off",
                    )
                }
            }
        }
    }

    fun register(context: Context) {
        runCatching {
            val shared = context.getSharedPreferences("xu_offline_signals", Context.MODE_PRIVATE)
            // The baseline is stored only when no value exists, so an older stored state survives.
            // The first broadcast after registering can then still report a change.
            if (!shared.contains("location_enabled")) {
                shared.edit().putBoolean(
                    "location_enabled",
                    context.getSystemService(LocationManager::class.java).isLocationEnabled,
                ).commit()
            }
        }
        val filter = IntentFilter(LocationManager.MODE_CHANGED_ACTION).apply {
            addAction(Intent.ACTION_SHUTDOWN)
            addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
        }
        // Exported so that the system broadcasts can reach this receiver.
        ContextCompat.registerReceiver(
            context,
            receiver,
            filter,
            ContextCompat.RECEIVER_EXPORTED,
        )
        receiverRegistered = true
        val app = context.applicationContext
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        manager = connectivity
        // A fresh instance per register call, so network edge tracking starts over at "not lost".
        val transitions = NetworkTransitions()
        callback = object : ConnectivityManager.NetworkCallback() {
            // Tracks the current default network, so that callbacks about other networks can be
            // told apart.
            private var current: Network? = null
            private var transport = "other"

            private fun transportOf(capabilities: NetworkCapabilities?): String = when {
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
                else -> "other"
            }

            // Example: after a loss, a new wifi default network records "network_restored" with
            // "transport=wifi". At registration, lost is still false, so nothing is recorded.
            override fun onAvailable(network: Network) {
                current = network
                transport = transportOf(connectivity.getNetworkCapabilities(network))
                transitions.onAvailable()?.let { EventReporter.record(app, it, "transport=$transport") }
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // Only the current network's capabilities update the transport that later events
                // will report.
                if (network == current) transport = transportOf(capabilities)
            }

            override fun onLost(network: Network) {
                // An onLost for a network that is no longer current is ignored. This covers the
                // case where a switch already set current to the new network.
                if (network == current) {
                    current = null
                    // The reported transport is that of the network just lost.
                    transitions.onLost()?.let { EventReporter.record(app, it, "transport=$transport") }
                }
            }
        }
        // If registration throws, networkRegistered stays false, so unregister will not try to
        // remove the callback.
        runCatching {
            connectivity.registerDefaultNetworkCallback(callback!!)
            networkRegistered = true
        }
    }

    /**
     * Must be called on the same instance that ran register, since the receiver, callback and
     * manager are held per instance.
     */
    fun unregister(context: Context) {
        if (receiverRegistered) {
            context.unregisterReceiver(receiver)
            receiverRegistered = false
        }
        if (networkRegistered) {
            callback?.let { manager?.unregisterNetworkCallback(it) }
            networkRegistered = false
        }
    }
}

/**
 * Returns null unless a known previous state differs from the current one. For example, (true,
 * false) gives "location_disabled", and (null, true) gives null.
 */
fun locationTransition(previous: Boolean?, current: Boolean): String? = when {
    previous == null || previous == current -> null
    current -> "location_enabled"
    else -> "location_disabled"
}
