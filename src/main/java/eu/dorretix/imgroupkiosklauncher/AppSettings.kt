/*
 * Holds one immutable snapshot of the app's settings. A default instance has every toggle off,
 * every text field empty and a network check interval of 15 seconds. The settings password is kept
 * as a hash and salt pair rather than as text.
 */
package eu.dorretix.imgroupkiosklauncher

data class AppSettings(
    val startUrl: String = "",
    val webViewNoCacheEnabled: Boolean = false,
    val networkCheckIntervalSeconds: Int = 15,
    val settingsPasswordProtectionEnabled: Boolean = false,
    val settingsPasswordHash: String = "",
    val settingsPasswordSalt: String = "",
    val launcherPromptDeclined: Boolean = false,
    val lockTaskEnabled: Boolean = false,
    val onvifCameraStreamEnabled: Boolean = false,
    val onvifCameraUsername: String = "",
    val onvifCameraPassword: String = "",
    val onvifScreenStreamEnabled: Boolean = false,
    val onvifScreenUsername: String = "",
    val onvifScreenPassword: String = ""
)
