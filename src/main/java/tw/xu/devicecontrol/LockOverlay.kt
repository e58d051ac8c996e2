package tw.xu.devicecontrol

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

/**
 * The full-screen lock view drawn over other apps. It steps aside for calls, for the dial button
 * and while the screen is off; after a call that the phone state did not end, a CallReturnWatcher
 * brings it back once a stable non-phone app is in front. Views are touched on the main thread only.
 */
object LockOverlay {
    private val main = Handler(Looper.getMainLooper())
    private var app: Context? = null
    private var view: View? = null
    private var inCall = false
    private var stepAside = false
    @Volatile private var foreground: String? = null

    private val watcher: CallReturnWatcher by lazy {
        CallReturnWatcher(
            observing = { stepAside && view == null && app?.let(StateStore::isLocked) == true },
            foregroundPackage = { foreground },
            onStableForeground = {
                // A stable non-phone app in front means the call is over.
                inCall = false
                app?.let(::show)
            },
            isPhoneForeground = ::isPhonePackage,
        )
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    /** Shows the lock view once, only while locked, allowed to draw over apps and not in a call. */
    fun show(context: Context) = onMain {
        val appContext = context.applicationContext
        app = appContext
        if (view != null || inCall || !StateStore.isLocked(appContext) || !Management.canEnforceOverlay(appContext)) return@onMain
        val root = LayoutInflater.from(appContext).inflate(R.layout.lock_overlay, null)
        root.findViewById<TextView>(R.id.lock_message).text = ConfigStore.lockMessage(appContext)
        root.findViewById<TextView>(R.id.lock_device_code).text = "設備編號：${ConfigStore.deviceCode(appContext)}"
        val phone = ConfigStore.config(appContext).lockPhone
        root.findViewById<Button>(R.id.lock_dial_button).apply {
            text = if (phone.isBlank()) "撥打電話" else "撥打 $phone"
            setOnClickListener { dial(appContext, phone) }
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.OPAQUE,
        )
        runCatching { appContext.getSystemService(WindowManager::class.java).addView(root, params) }
            .onSuccess {
                view = root
                stepAside = false
                watcher.stop()
            }
    }

    /** Removes the lock view for an unlock. */
    fun hide() = onMain {
        stepAside = false
        watcher.stop()
        remove()
    }

    /** Screen off: step aside so the keyguard comes first; screen on shows the view again. */
    fun suspendForKeyguard() = onMain { remove() }

    /** Reads the call state before the view comes back on screen on. */
    fun reconcileCallState(context: Context) = onMain {
        val state = runCatching { context.getSystemService(TelephonyManager::class.java).callState }
            .getOrDefault(TelephonyManager.CALL_STATE_IDLE)
        inCall = state != TelephonyManager.CALL_STATE_IDLE
        if (inCall) remove()
    }

    fun onPhoneState(context: Context, state: String?) = onMain {
        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                inCall = true
                stepAsideForPhone(context)
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                inCall = false
                show(context)
            }
        }
    }

    /** User present: back if locked and no call is going on. */
    fun resumeAfterCall(context: Context) = onMain {
        if (!inCall) show(context)
    }

    /** A window came to the front (from the accessibility service): feeds the call watcher. */
    fun windowObserved(context: Context, packageName: String?) = onMain {
        foreground = packageName
        if (packageName != null && isPhonePackage(packageName)) watcher.phoneWindowObserved()
        else watcher.foregroundWindowObserved(packageName)
    }

    private fun dial(context: Context, phone: String) {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            stepAsideForPhone(context)
        }
    }

    private fun stepAsideForPhone(context: Context) {
        app = context.applicationContext
        remove()
        if (!StateStore.isLocked(context)) return
        stepAside = true
        watcher.startNewCall()
    }

    private fun remove() {
        val current = view ?: return
        view = null
        runCatching { current.context.getSystemService(WindowManager::class.java).removeView(current) }
    }

    private fun isPhonePackage(packageName: String): Boolean {
        val telecom = app?.let { runCatching { it.getSystemService(TelecomManager::class.java) }.getOrNull() }
        return packageName == "com.android.server.telecom" ||
            packageName == telecom?.defaultDialerPackage ||
            packageName == telecom?.systemDialerPackage
    }
}
