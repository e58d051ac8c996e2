/*
 * Returns a push token, reusing the stored one when it is not blank and otherwise fetching a new
 * one from FirebaseMessaging and saving it. The public overload wires in ConfigStore and Firebase.
 * The internal overload holds all the decisions and takes fetch and save as functions. Every
 * failure falls back to the stored value instead of throwing.
 */
package tw.xu.devicecontrol

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal object FcmTokenRefresher {
  suspend fun ensureToken(context: Context): String? {
    val appContext = context.applicationContext
    return ensureToken(
      enabled = true,
      currentToken = ConfigStore.fcmToken(appContext),
      fetch = { Tasks.await(FirebaseMessaging.getInstance().token, TOKEN_TIMEOUT_SECONDS, TimeUnit.SECONDS) },
      save = { ConfigStore.saveFcmToken(appContext, it) },
    )
  }

  internal suspend fun ensureToken(
    enabled: Boolean,
    currentToken: String?,
    fetch: suspend () -> String,
    save: (String) -> Unit,
    timeoutMillis: Long = TOKEN_TIMEOUT_MILLIS,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
  ): String? {
    if (!enabled) return currentToken
    if (!currentToken.isNullOrBlank()) return currentToken
    return try {
      // The fetch runs on the IO dispatcher and is cut off after 10 seconds by default; a timeout
      // throws, lands in the catch, and returns the stored value.
      val token = withContext(ioDispatcher) {
        withTimeout(timeoutMillis) { fetch() }
      }
      // A blank fetched token is never saved; the caller gets back the stored null or blank value.
      if (token.isBlank()) {
        currentToken
      } else {
        save(token)
        token
      }
    } catch (error: Exception) {
      Log.w(TAG, "FCM token 取得失敗（${error.javaClass.simpleName}: ${error.message}）")
      currentToken
    }
  }

  private const val TAG = "XuFcmToken"
  private const val TOKEN_TIMEOUT_SECONDS = 10L
  private const val TOKEN_TIMEOUT_MILLIS = TOKEN_TIMEOUT_SECONDS * 1_000L
}
