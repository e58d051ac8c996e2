package tw.xu.devicecontrol

import android.location.LocationManager

/**
 * Null or unrecognised providers map to "android_fused", so the label is never empty.
 */
fun androidLocationSource(provider: String?): String = when (provider) {
    LocationManager.GPS_PROVIDER -> "android_gps"
    LocationManager.NETWORK_PROVIDER -> "android_network"
    else -> "android_fused"
}
