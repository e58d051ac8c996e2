package tw.xu.devicecontrol

import kotlinx.serialization.Serializable

/**
 * 設備端讀入的設定。
 * 欄位帶預設值：缺少某欄位時也不會反序列化失敗。
 */
@Serializable
data class DeviceConfig(
    val heartbeatMin: Int = 15,
    val lockedHeartbeatMin: Int = 5,
    val lockMessage: String = "本設備已由出租方鎖定，請聯絡出租方",
    val lockPhone: String = "",
)
