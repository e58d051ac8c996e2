package tw.xu.devicecontrol

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.IBinder

/** Rings the default alarm sound, looping, with the ring text in its notice while the doorbell is active. */
class DoorbellService : Service() {
    private var ringtone: Ringtone? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started in the foreground must post its notice even when it stops at once.
        startForeground(NOTICE_ID, ManagementNotification.doorbellNotification(this, DoorbellController.ringText(this)))
        if (!DoorbellController.isRinging(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        running = this
        if (ringtone == null) {
            ringtone = runCatching {
                RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))?.apply {
                    audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
                    isLooping = true
                    play()
                }
            }.getOrNull()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        runCatching { ringtone?.stop() }
        ringtone = null
        if (running === this) running = null
        super.onDestroy()
    }

    companion object {
        private const val NOTICE_ID = 1002
        @Volatile private var running: DoorbellService? = null

        fun isRunning(): Boolean = running != null

        /** Puts new text in the running service's notice; false when no service runs. */
        fun refreshRinging(text: String): Boolean {
            val service = running ?: return false
            return runCatching {
                service.getSystemService(NotificationManager::class.java)
                    .notify(NOTICE_ID, ManagementNotification.doorbellNotification(service, text))
            }.isSuccess
        }
    }
}
