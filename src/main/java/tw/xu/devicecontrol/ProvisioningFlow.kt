/*
 * Turns an enrollment deep link or a JSON document into a ProvisioningInput, checks it, then
 * stores it and starts enrollment. Both parseLink and parse end in validate. apply runs validate
 * again, then requires recorded consent for the server and no stored device secret. Only then does
 * it save the values through ConfigStore and enqueue EnrollWorker, so consent must be recorded
 * before apply is called.
 */
package tw.xu.devicecontrol

import android.content.Context
import java.net.URI
import java.net.URLDecoder
import kotlinx.serialization.decodeFromString

object ProvisioningFlow {
    private const val UNIT_TEST_LOCAL_HTTP_PROPERTY = "xu.test.allowLoopbackHttp"

    /**
     * Any failed require or any URI or decoding exception is caught by runCatching, so a bad link
     * yields null instead of throwing.
     */
    fun parseLink(value: String?): ProvisioningInput? = runCatching {
        require(value != null && value.length <= 4096)
        val uri = URI(value)
        require(uri.scheme == "xudevicecontrol" && uri.rawAuthority == "enroll" && uri.rawPath.isNullOrEmpty() && uri.rawFragment == null)
        val params = requireNotNull(uri.rawQuery).split('&').map { part ->
            val pieces = part.split('=', limit = 2)
            require(pieces.size == 2)
            URLDecoder.decode(pieces[0], "UTF-8") to URLDecoder.decode(pieces[1], "UTF-8")
        }
        // Exactly two pairs, named server and token, are accepted. Sending token twice fails
        // because the name set then has only one element.
        require(params.size == 2 && params.map { it.first }.toSet() == setOf("server", "token"))
        val parsed = params.toMap()
        val server = parsed.getValue("server")
        val token = parsed.getValue("token")
        val serverUri = URI(server)
        require(serverUri.scheme == "https" && (serverUri.rawPath ?: "") in listOf("", "/"))
        require(Regex("\\S+").matches(token))
        validate(server, token)
        ProvisioningInput(server.trimEnd('/'), token)
    }.getOrNull()

    fun parse(text: String): ProvisioningInput = JsonCodec.json.decodeFromString<ProvisioningInput>(text).also { validate(it.serverUrl, it.enrollToken, it.platform) }

    fun validate(serverUrl: String, enrollToken: String, platform: String = "android") {
        val uri = runCatching { URI(serverUrl.trim()) }.getOrNull()
        require(uri != null && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null) { "請填寫有效的伺服器 HTTPS 網址" }
        require((uri.rawPath ?: "") in listOf("", "/")) { "" }
        // Plain http passes only when this system property is the string true and the host is one
        // of the listed names.
        val allowUnitTestLoopback = System.getProperty(UNIT_TEST_LOCAL_HTTP_PROPERTY) == "true"
        require(
            uri.scheme == "https" ||
                (allowUnitTestLoopback && uri.scheme == "http" && uri.host in listOf("10.0.2.2", "", "localhost"))
        ) { "" }
        require(platform == "android") { "此註冊資料不是 Android 方案" }
        require(enrollToken.isNotBlank() && enrollToken.length <= 512) { "" }
    }

    fun apply(context: Context, serverUrl: String, enrollToken: String, deviceCode: String = "") {
        validate(serverUrl, enrollToken)
        require(ConsentStore.accepted(context, serverUrl)) { "請先閱讀並同意此伺服器的設備管理與定位說明" }
        // Refuses to provision again once a device secret is stored.
        require(ConfigStore.deviceSecret(context).isNullOrBlank()) { "" }
        ConfigStore.saveProvisioning(context, serverUrl.trim(), enrollToken.trim(), deviceCode)
        EnrollWorker.enqueueNow(context)
    }
}
