/*
 * Checks for an app update at the URL from string resources and maps the result to one callback:
 * update info, a no-update message, or a check-failed message.
 */
package eu.dorretix.imgroupkiosklauncher

import android.content.Context

internal suspend fun runUpdateCheck(
    appUpdateManager: AppUpdateManager,
    context: Context,
    onUpdateAvailable: (AppUpdateManager.UpdateInfo) -> Unit,
    onUpdateMessage: (UpdateMessageDialog) -> Unit,
    onCheckFinished: () -> Unit
) {
    when (val result = appUpdateManager.checkForUpdate(context.getString(R.string.update_version_check_url))) {
        is AppUpdateManager.CheckResult.UpdateAvailable -> {
            onUpdateAvailable(result.updateInfo)
        }
        AppUpdateManager.CheckResult.NoUpdate -> {
            onUpdateMessage(UpdateMessageDialog.NO_UPDATE)
        }
        AppUpdateManager.CheckResult.Failure -> {
            onUpdateMessage(UpdateMessageDialog.CHECK_FAILED)
        }
    }
    // Runs after every branch, so callers can clear their checking state whatever the outcome.
    onCheckFinished()
}
