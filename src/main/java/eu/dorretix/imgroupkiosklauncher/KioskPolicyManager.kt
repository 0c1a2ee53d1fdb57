package eu.dorretix.imgroupkiosklauncher

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName

/**
 * Lock task and reboot for the kiosk. Both need this app to be the device owner.
 */
class KioskPolicyManager(private val activity: Activity) {
    private val devicePolicyManager = activity.getSystemService(DevicePolicyManager::class.java)
    private val activityManager = activity.getSystemService(ActivityManager::class.java)
    private val adminComponent = ComponentName(activity, KioskDeviceAdminReceiver::class.java)

    fun isDeviceOwner(): Boolean = devicePolicyManager.isDeviceOwnerApp(activity.packageName)

    fun applyLockTaskMode(enabled: Boolean) {
        val inLockTask = activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
        if (enabled && isDeviceOwner()) {
            // Allow-listing this package makes startLockTask pin the app without asking the user.
            devicePolicyManager.setLockTaskPackages(adminComponent, arrayOf(activity.packageName))
            if (!inLockTask) activity.startLockTask()
        } else if (!enabled && inLockTask) {
            activity.stopLockTask()
        }
    }

    /** Returns false when the reboot could not be requested, for example when not device owner. */
    fun rebootDevice(): Boolean {
        if (!isDeviceOwner()) return false
        return try {
            devicePolicyManager.reboot(adminComponent)
            true
        } catch (_: Exception) {
            false
        }
    }
}
