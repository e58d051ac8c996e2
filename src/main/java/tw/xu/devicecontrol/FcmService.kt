/*
 * Turns FCM pushes whose action is sync into an immediate heartbeat while management is active,
 * and stores each new FCM token.
 */
package tw.xu.devicecontrol

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Convert FCM sync messages into immediate heartbeat work. */
class FcmService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["action"] != "sync" || !Management.active(applicationContext)) return
        // High-priority pushes also start the service.
        if (message.priority == RemoteMessage.PRIORITY_HIGH) Management.startService(applicationContext)
        HeartbeatWorker.enqueueNow(applicationContext)
    }

    override fun onNewToken(token: String) {
        ConfigStore.saveFcmToken(applicationContext, token)
        Log.d("XuFcmService", "FCM token 已儲存")
        // A heartbeat is queued only when the device has a device secret and is not retired;
        // otherwise the token is only stored.
        if (ConfigStore.deviceSecret(applicationContext).isNullOrBlank() || StateStore.isRetired(applicationContext)) return
        HeartbeatWorker.enqueueNow(applicationContext)
    }
}
