package tw.xu.devicecontrol

import kotlinx.serialization.Serializable

/**
 * 設備事件；kind 與 occurredAt 為必填欄位。
 */
@Serializable
data class DeviceEvent(
    val kind: String,
    val detail: String? = null,
    val autoLocked: Boolean = false,
    val occurredAt: String,
)
