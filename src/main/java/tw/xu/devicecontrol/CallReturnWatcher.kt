package tw.xu.devicecontrol

import android.os.Handler
import android.os.Looper

/**
 * 通話返回的輪詢判斷：每 500ms 檢查一次前景 package，
 * 曾見到電話畫面且前景連續兩次相同時，回報該穩定前景。
 */
class CallReturnWatcher(
    private val observing: () -> Boolean,
    private val foregroundPackage: () -> String?,
    private val onStableForeground: (String) -> Unit,
    private val isPhoneForeground: (String) -> Boolean
) {
    private val handler = Handler(Looper.getMainLooper())
    private var previousPackage: String? = null
    private var phoneObserved = false
    private var started = false

    private val check = object : Runnable {
        override fun run() {
            if (!observing()) {
                stop()
                return
            }
            val current = foregroundPackage()
            if (current != null && isPhoneForeground(current)) phoneObserved = true
            // Two consecutive polls with the same package, about 500 ms apart, are required. While
            // it stays unchanged, the callback fires again on every poll.
            if (phoneObserved && current != null && current == previousPackage) {
                onStableForeground(current)
            }
            previousPackage = current
            // observing is checked again because the callback may have ended observation.
            if (observing()) handler.postDelayed(this, 500)
            else stop()
        }
    }

    /** 重設狀態，重新開始觀察一通新電話。 */
    fun startNewCall() {
        // stop clears started, so start can post again with phoneObserved and previousPackage
        // reset.
        stop()
        start()
    }

    fun start() {
        if (!started && observing()) {
            // The started guard stops repeated start calls from posting duplicate polls.
            started = true
            handler.postDelayed(check, 500)
        }
    }

    fun stop() {
        handler.removeCallbacks(check)
        started = false
        phoneObserved = false
        previousPackage = null
    }

    /** 已觀察到電話窗口。 */
    fun phoneWindowObserved() {
        if (observing()) phoneObserved = true
    }

    /** 已見過電話畫面後，非電話的窗口與目前前景一致時直接回報。 */
    fun foregroundWindowObserved(packageName: String?) {
        if (!observing() || !phoneObserved || packageName == null ||
            isPhoneForeground(packageName) || foregroundPackage() != packageName
        ) return
        onStableForeground(packageName)
        if (!observing()) stop()
    }
}
