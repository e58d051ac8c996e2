package tw.xu.devicecontrol

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Settings kept in shared preferences: the server and enroll token from provisioning, the device
 * code and secret from enrollment, the FCM token and the config the server sent last. Callers
 * also use this object as the lock that orders enrollment changes before event and risk state.
 */
object ConfigStore {
    private const val PREFS = "xu_config"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun serverUrl(context: Context): String? = prefs(context).getString("server_url", null)
    fun enrollToken(context: Context): String? = prefs(context).getString("enroll_token", null)
    fun deviceSecret(context: Context): String? = prefs(context).getString("device_secret", null)
    fun fcmToken(context: Context): String? = prefs(context).getString("fcm_token", null)
    fun deviceCode(context: Context): String = prefs(context).getString("device_code", "").orEmpty()
    fun enrollmentError(context: Context): String? = prefs(context).getString("enrollment_error", null)

    /** An unreadable stored config falls back to the defaults. */
    fun config(context: Context): DeviceConfig = runCatching {
        prefs(context).getString("config", null)?.let { JsonCodec.json.decodeFromString<DeviceConfig>(it) }
    }.getOrNull() ?: DeviceConfig()

    fun lockMessage(context: Context): String = config(context).lockMessage

    /** Minutes between heartbeats: the shorter locked interval applies while the device is locked. */
    fun heartbeatMin(context: Context): Long = config(context).let {
        if (StateStore.isLocked(context)) it.lockedHeartbeatMin else it.heartbeatMin
    }.toLong()

    /** The server is kept without a trailing slash, the same form ConsentStore records. */
    fun saveProvisioning(context: Context, server: String, enrollToken: String, deviceCode: String) = synchronized(this) {
        prefs(context).edit()
            .putString("server_url", server.trim().trimEnd('/'))
            .putString("enroll_token", enrollToken)
            .putString("device_code", deviceCode)
            .commit()
    }

    fun saveEnrollment(context: Context, response: EnrollResponse) = synchronized(this) {
        prefs(context).edit()
            .putString("device_code", response.deviceCode)
            .putString("device_secret", response.deviceSecret)
            .putString("config", JsonCodec.json.encodeToString(response.config))
            .remove("enrollment_error")
            .commit()
    }

    fun saveEnrollmentError(context: Context, text: String) {
        prefs(context).edit().putString("enrollment_error", text).commit()
    }

    fun saveFcmToken(context: Context, token: String) {
        prefs(context).edit().putString("fcm_token", token).commit()
    }

    fun saveConfig(context: Context, config: DeviceConfig) {
        prefs(context).edit().putString("config", JsonCodec.json.encodeToString(config)).commit()
    }
}
