/*
 * Persists and checks acceptance of a fixed consent text, tied to one server. accept validates the
 * server, then writes the version, normalised server and timestamp in one synchronous commit.
 * accepted requires all three to match the current version and server. receipt turns a valid
 * record into a ConsentReceipt carrying a SHA-256 of the text.
 */
package tw.xu.devicecontrol

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.time.Instant

object ConsentStore {
    /**
     * Changing this value makes every stored consent fail accepted until accept runs again.
     */
    const val VERSION = "2026-09-23.6"
    val text = "Compass 提供指南針、設備管理及背景定位。\n\n1. 同意並授權後，App 可在背景取得位置，傳送到下方顯示的管理伺服器，供本次租賃的管理方查看。另回報連線、電量、權限及管理事件。\n2. 管理方可遠端要求鎖定、解鎖及定位。鎖定會限制一般操作；保留系統電話入口。普通 App 不保證持續回報或完全防止移除。\n3. 同意本版說明、啟用管理且授權有效後，App 在支援的系統桌面辨識到長按 Compass 圖示，或在系統設定辨識到本 App 的移除／停用相關頁時，只會顯示可立即關閉的租賃協議提醒及回報事件，不因此上鎖或強制返回桌面；長按圖示與應用程式資訊兩種入口各自於 24 小時內最多提醒一次。長按或查看資訊不代表已刪除 App。系統重設風險頁仍依既有管理設定處理，可能自動上鎖；辨識可能有誤。斷網、換 SIM、時間及 USB 異常只告警，不因此自動上鎖。\n4. 風險偵測只檢查支援桌面的長按事件圖示名稱及指定系統設定頁，不讀取訊息或通知正文，不傳送頁面文字。系統權限須由你逐項授予，同意本說明不會自動授權。退租請先由管理方解鎖及除役，再停用裝置管理員並解除安裝。系統仍提供撤銷權限與移除入口；移除相關提醒可直接關閉，不影響繼續操作。移除 App 不會自動刪除已送出的資料。\n5. 資料接收及管理公司：範例企業。位置紀錄於退租後 30 天刪除。移除 App 不等於辦理退租，請向管理方確認退租日期及資料刪除要求。\n6. App 會將本說明版本、文字摘要、同意時間及伺服器傳回管理平台保存。這是 App 回報紀錄，不代替紙本合約或持有人身分驗證。不同意可離開，不會開始註冊或背景管理。"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("xu_consent", Context.MODE_PRIVATE)

    // Normalised server form used when storing and comparing consent records
    private fun origin(server: String): String =
        server.trim().trimEnd('/')

    /**
     * The default server comes from ConfigStore; a blank server always yields false, and a record
     * saved for another server does not count.
     */
    fun accepted(
        context: Context,
        server: String = ConfigStore.serverUrl(context).orEmpty()
    ): Boolean =
        server.isNotBlank() &&
        prefs(context).getString("version", null) == VERSION &&
        prefs(context).getString("server", null) == origin(server) &&
        !prefs(context).getString("accepted_at", null).isNullOrBlank()

    fun accept(context: Context, server: String) {
        ProvisioningFlow.validate(server, "consent-validation")
        // commit rather than apply, so a failed write throws here instead of leaving consent
        // silently unsaved.
        if (!prefs(context).edit()
                .putString("version", VERSION)
                .putString("server", origin(server))
                .putString("accepted_at", Instant.now().toString())
                .commit()
        ) error("無法保存同意紀錄，尚未啟用管理")
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().commit()
    }

    fun receipt(context: Context): ConsentReceipt? {
        if (!accepted(context)) return null
        // Lowercase hex of the UTF-8 text, 64 characters, so any edit to the text changes it even
        // under the same version.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // The !! calls rely on accepted having just confirmed that both keys are stored.
        return ConsentReceipt(
            VERSION,
            hash,
            prefs(context).getString("accepted_at", "")!!,
            prefs(context).getString("server", "")!!
        )
    }
}
