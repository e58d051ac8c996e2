/*
 * Small shared helpers: a WorkManager constraint requiring a connected network and the ANDROID_ID,
 * empty if null. A third gives the app's versionName, empty if null, or "unknown" if the package
 * lookup throws.
 */
package tw.xu.devicecontrol

import android.content.Context
import android.provider.Settings

import androidx.work.Constraints
import androidx.work.NetworkType

internal fun networkConstraints() = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
internal fun androidId(context: Context) = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
internal fun appVersion(context: Context) = runCatching {
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
}.getOrDefault("unknown")
