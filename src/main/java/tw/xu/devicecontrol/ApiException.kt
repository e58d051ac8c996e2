package tw.xu.devicecontrol

import java.io.IOException

/** 設備端 API 回應非 2xx 時的錯誤。 */
class ApiException(val statusCode: Int, val errorCode: String, override val message: String) : IOException(message)
