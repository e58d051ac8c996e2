package tw.xu.devicecontrol

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** 自我更新：心跳回報的 latestVersionCode 比本版新時，在背景下載 APK、
 *  比對簽章憑證摘要，再以 PackageInstaller 安裝。 */
object AppUpdater {
    private const val TAG = "XuAppUpdater"
    private const val PREFS = "xu_update"
    private const val KEY_ATTEMPTED_CODE = "attempted_version_code"

    fun maybeUpdate(context: Context, response: HeartbeatResponse) {
        // If any of the three fields is missing or blank, the update is skipped without any
        // record.
        val latestVersionCode = response.latestVersionCode ?: return
        val url = response.apkUrl?.takeIf { it.isNotBlank() } ?: return
        val certDigest = response.apkSha256?.takeIf { it.isNotBlank() } ?: return
        // 51 為本版的版本號
        if (latestVersionCode <= 51) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // 同一目標版本已在嘗試中時不重複進行。
        if (prefs.getInt(KEY_ATTEMPTED_CODE, 0) == latestVersionCode) return
        if (!canInstall(context.applicationContext)) {
            // 尚未允許安裝未知來源，先顯示通知。
            ManagementNotification.updateNeedsPermission(context.applicationContext)
            return
        }
        // The attempt is recorded before the blocking download. A heartbeat that arrives meanwhile
        // then skips instead of starting a second install. Only a failure or checkNow clears it.
        prefs.edit().putInt(KEY_ATTEMPTED_CODE, latestVersionCode).apply()
        runCatching { downloadVerifyInstall(context.applicationContext, url, certDigest) }
            .onFailure {
                Log.w(TAG, "自我更新失敗：${it.message}")
                // 失敗允許下個心跳重試（清掉嘗試紀錄）。
                prefs.edit().remove(KEY_ATTEMPTED_CODE).apply()
            }
    }

    /** 清除嘗試紀錄後立即觸發一次心跳；尚未允許安裝時改為開啟設定頁。 */
    fun checkNow(context: Context) {
        val appContext = context.applicationContext
        // Clearing the record lets the same version be tried again on the next heartbeat.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_ATTEMPTED_CODE).apply()
        if (!canInstall(appContext)) {
            openAllowInstall(appContext)
            return
        }
        HeartbeatWorker.enqueueNow(appContext)
    }

    private fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    private fun downloadVerifyInstall(context: Context, url: String, expectedCertB64Url: String) {
        // The fixed name means each download overwrites the previous file.
        val apk = File(context.cacheDir, "update.apk")
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).build()
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) error("下載失敗 HTTP ${response.code}")
            val input = response.body?.byteStream() ?: error("下載無內容")
            apk.outputStream().use { output -> input.copyTo(output) }
        }
        // Compared as an exact string: the SHA-256 of the signer certificate, base64url without
        // padding (32 bytes give 43 characters).
        val actualCert = signingCertDigestB64Url(context, apk.absolutePath)
        if (actualCert == null) {
            apk.delete()
            error("讀不到下載 APK 的簽章憑證")
        }
        if (actualCert != expectedCertB64Url) {
            apk.delete()
            throw SecurityException("APK 簽章憑證不符，拒絕安裝")
        }
        installViaSession(context, apk)
    }

    private fun signingCertDigestB64Url(context: Context, apkPath: String): String? {
        val info = context.packageManager.getPackageArchiveInfo(
            apkPath,
            PackageManager.GET_SIGNING_CERTIFICATES
        ) ?: return null
        @Suppress("DEPRECATION")
        val signingInfo = info.signingInfo ?: return null
        // Only the first signer is compared. Other signers are ignored.
        val sig = signingInfo.apkContentsSigners?.firstOrNull()?.toByteArray() ?: return null
        return Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(sig),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
    }

    private fun installViaSession(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        )
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // fsync flushes the written APK to the session before commit.
                session.fsync(out)
            }
            val intent = Intent(context, UpdateInstallReceiver::class.java)
                .setAction(UpdateInstallReceiver.ACTION)
                .setPackage(context.packageName)
            val pending = PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            )
            session.commit(pending.intentSender)
        }
    }

    private fun openAllowInstall(context: Context) {
        // Failure to open the settings screen is swallowed.
        runCatching {
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
