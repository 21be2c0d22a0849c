/*
 * Opens a phone maker's own battery or auto-start screen, where the maker is known.
 */
package app.settings

import android.app.Activity
import android.content.ComponentName
import android.content.Intent

object OemSettings {
    private val screens = mapOf(
        "xiaomi" to ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "huawei" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "oppo" to ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        "vivo" to ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        "samsung" to ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
        "oneplus" to ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")
    )

    /** Starts the maker's screen and returns true, or returns false for a maker with none. */
    @JvmStatic
    fun openSettings(activity: Activity, manufacturer: String): Boolean {
        val component = screens[manufacturer.lowercase()] ?: return false
        activity.startActivity(Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}
