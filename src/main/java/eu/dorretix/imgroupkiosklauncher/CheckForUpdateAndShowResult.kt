package eu.dorretix.imgroupkiosklauncher

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun checkForUpdateAndShowResult(
    manager: AppUpdateManager,
    context: Context,
    availableUpdate: MutableState<AppUpdateManager.UpdateInfo?>,
    updateMessageDialog: MutableState<UpdateMessageDialog>,
    isCheckingForUpdate: MutableState<Boolean>
) {
    // The check URL is read from a string resource.
    when (val result = manager.checkForUpdate(context.getString(R.string.update_version_check_url))) {
        is AppUpdateManager.CheckResult.UpdateAvailable -> {
            // An available update only sets state; no dialog is shown.
            availableUpdate.value = result.updateInfo
        }
        AppUpdateManager.CheckResult.NoUpdate -> {
            updateMessageDialog.value = UpdateMessageDialog.NO_UPDATE
        }
        AppUpdateManager.CheckResult.Failure -> {
            updateMessageDialog.value = UpdateMessageDialog.CHECK_FAILED
        }
    }
    // Cleared after every result, but not if checkForUpdate throws.
    isCheckingForUpdate.value = false
}
