package tw.xu.devicecontrol

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 設備端 HTTP 客戶端 */
class ApiClient(
    private val context: Context,
    // 整個請求的總時間上限；0 表示不設上限。
    callTimeoutMs: Long = 0
) {
    /**
     * A callTimeout of 0 means no overall limit, so only the per-operation limits below apply. A
     * slow but steady response can therefore run well past 75 s in total.
     */
    private val httpClient: OkHttpClient =
        OkHttpClient.Builder()
            .callTimeout(callTimeoutMs, TimeUnit.MILLISECONDS)
            // 以下為單次 I/O 動作的上限，而非整個請求的總耗時。
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(75, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    fun enroll(request: EnrollRequest): EnrollResponse =
        requestJson(
            path = "/api/device/enroll",
            payload = JsonCodec.json.encodeToString(request),
            token = null,
            decode = { JsonCodec.json.decodeFromString<EnrollResponse>(it) }
        )

    fun heartbeat(request: HeartbeatRequest): HeartbeatResponse =
        requestJson(
            path = "/api/device/heartbeat",
            payload = JsonCodec.json.encodeToString(request),
            token = ConfigStore.deviceSecret(context),
            decode = { JsonCodec.json.decodeFromString<HeartbeatResponse>(it) }
        )

    /** 回報設備事件。`serverUrl`/`deviceSecret` 由呼叫端自行傳入，不讀 ConfigStore 預設。 */
    fun event(event: DeviceEvent, serverUrl: String?, deviceSecret: String?) {
        // Passing serverUrl explicitly overrides the default, so a null here throws instead of
        // falling back to the stored URL.
        requestJson(
            path = "/api/device/event",
            payload = JsonCodec.json.encodeToString(event),
            token = deviceSecret,
            decode = { },
            targetServerUrl = serverUrl
        )
    }

    private fun <T> requestJson(
        path: String,
        payload: String,
        token: String?,
        decode: (String) -> T,
        // 預設讀取已儲存的 serverUrl；呼叫端可顯式傳入目標網址。
        targetServerUrl: String? = ConfigStore.serverUrl(context)
    ): T {
        // A missing URL fails as an IOException before any network work, so callers handle it like
        // any other I/O failure.
        val baseUrl = targetServerUrl ?: throw IOException("尚未設定設備端伺服器網址")
        // 送出前先驗證網址
        ProvisioningFlow.validate(baseUrl, "request")
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .post(payload.toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .apply {
                // A null or blank token sends no Authorization header. enroll always passes null.
                if (!token.isNullOrBlank()) {
                    header("Authorization", "Bearer $token")
                }
            }
            .build()

        // use closes the response even when the error or decode paths throw.
        return httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // 401 以可辨識的錯誤碼回報，其餘以 HTTP 狀態碼組成錯誤碼。
                val errorCode = if (response.code == 401) "DEVICE_UNAUTHORIZED" else "HTTP_${response.code}"
                throw ApiException(response.code, errorCode, "設備端 API 回應 HTTP ${response.code}")
            }
            // 回應不是預期的 JSON 時，包成可辨識的 IOException。
            try {
                // For event, decode ignores the body, so any 2xx response counts as success.
                decode(body)
            } catch (error: Exception) {
                throw IOException("設備端 API 回應格式無效", error)
            }
        }
    }
}
