package eu.dorretix.imgroupkiosklauncher

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableState

internal suspend fun installUpdate(
    manager: AppUpdateManager,
    info: AppUpdateManager.UpdateInfo,
    context: Context,
    updateInstallProgress: MutableState<AppUpdateManager.InstallProgress?>,
    isInstallingUpdate: MutableState<Boolean>,
    updateMessageDialog: MutableState<UpdateMessageDialog>,
    availableUpdate: MutableState<AppUpdateManager.UpdateInfo?>
) {
    // While the download runs, each reported progress is written into state.
    when (manager.downloadAndInstallUpdate(info) { progress -> updateInstallProgress.value = progress }) {
        AppUpdateManager.InstallStartResult.STARTED -> {
            // The last progress is replaced with the INSTALLING stage; isInstallingUpdate is not
            // cleared here.
            updateInstallProgress.value = AppUpdateManager.InstallProgress(
                AppUpdateManager.InstallProgressStage.INSTALLING
            )
        }

        AppUpdateManager.InstallStartResult.INSTALL_PERMISSION_REQUIRED -> {
            // Unlike the failure branches, availableUpdate is kept here.
            isInstallingUpdate.value = false
            updateInstallProgress.value = null
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            )
            // startActivity throws if no activity handles this settings action; that becomes the
            // install-failed dialog.
            try {
                context.startActivity(intent)
            } catch (_: Exception) {
                updateMessageDialog.value = UpdateMessageDialog.INSTALL_FAILED
            }
        }

        AppUpdateManager.InstallStartResult.DEBUG_BUILD_REJECTED -> {
            isInstallingUpdate.value = false
            updateInstallProgress.value = null
            availableUpdate.value = null
            updateMessageDialog.value = UpdateMessageDialog.DEBUG_BUILD_REJECTED
        }

        // Both failures drop the offered update and show the same dialog.
        AppUpdateManager.InstallStartResult.DOWNLOAD_FAILED,
        AppUpdateManager.InstallStartResult.INSTALL_START_FAILED -> {
            isInstallingUpdate.value = false
            updateInstallProgress.value = null
            availableUpdate.value = null
            updateMessageDialog.value = UpdateMessageDialog.INSTALL_FAILED
        }
    }
}
