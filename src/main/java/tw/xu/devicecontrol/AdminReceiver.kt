package tw.xu.devicecontrol

import android.app.admin.DeviceAdminReceiver

/** 裝置管理員元件 */
class AdminReceiver : DeviceAdminReceiver()
