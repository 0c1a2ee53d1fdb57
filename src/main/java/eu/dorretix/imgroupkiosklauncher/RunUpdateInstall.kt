/*
 * Starts downloading and installing an update and turns the start result into UI callbacks.
 * Progress flows to onProgress during the download. A successful start reports the installing
 * stage, and a missing install permission opens the unknown-sources settings screen for this
 * package. A debug build rejection or a download or start failure shows a message dialog.
 */
package eu.dorretix.imgroupkiosklauncher

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal suspend fun runUpdateInstall(
    appUpdateManager: AppUpdateManager,
    updateInfo: AppUpdateManager.UpdateInfo,
    context: Context,
    onProgress: (AppUpdateManager.InstallProgress) -> Unit,
    onInstallFinished: () -> Unit,
    onFailure: (UpdateMessageDialog) -> Unit
) {
    // While the download runs, each reported progress is handed to onProgress.
    when (appUpdateManager.downloadAndInstallUpdate(updateInfo, onProgress)) {
        // onInstallFinished is not called here; the final outcome arrives later as the status
        // broadcast handled by UpdateStatusReceiver.
        AppUpdateManager.InstallStartResult.STARTED -> {
            onProgress(
                AppUpdateManager.InstallProgress(
                    AppUpdateManager.InstallProgressStage.INSTALLING
                )
            )
        }

        AppUpdateManager.InstallStartResult.INSTALL_PERMISSION_REQUIRED -> {
            // Unlike the failure branches, no dialog is shown here.
            onInstallFinished()
            // The package URI points the settings screen at this app's own install permission.
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            )
            // startActivity throws when no activity handles the intent; that case falls back to
            // the install-failed dialog.
            try {
                context.startActivity(intent)
            } catch (_: Exception) {
                onFailure(UpdateMessageDialog.INSTALL_FAILED)
            }
        }

        AppUpdateManager.InstallStartResult.DEBUG_BUILD_REJECTED -> {
            onFailure(UpdateMessageDialog.DEBUG_BUILD_REJECTED)
        }

        AppUpdateManager.InstallStartResult.DOWNLOAD_FAILED,
        AppUpdateManager.InstallStartResult.INSTALL_START_FAILED -> {
            onFailure(UpdateMessageDialog.INSTALL_FAILED)
        }
    }
}
