package eu.dorretix.imgroupkiosklauncher

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

class LauncherManager(private val context: Context) {

    fun isDefaultLauncher(): Boolean {
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val resolveInfo = context.packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
        return resolveInfo?.activityInfo?.packageName == context.packageName
    }

    /** The system's home-app chooser, or null when no activity on the device handles it. */
    fun createLauncherSelectionIntent(): Intent? {
        val intent = Intent(Settings.ACTION_HOME_SETTINGS)
        return intent.takeIf { it.resolveActivity(context.packageManager) != null }
    }
}
