/*
 * Declares a broadcast receiver whose onReceive returns without using the context or intent, and
 * holds two private action-name string constants.
 */
package tw.xu.devicecontrol

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TestProvisionReceiver : BroadcastReceiver() {
    // Intentionally ignores every broadcast.
    override fun onReceive(context: Context, intent: Intent) {
    }

    private companion object {
        const val ACTION_PROVISION = "tw.xu.devicecontrol.TEST_PROVISION"
        const val ACTION_SYNC = "tw.xu.devicecontrol.TEST_SYNC"
    }
}
