/*
 * Broadcast receiver that applies install status broadcasts to shared Compose state and ignores
 * any other action. For success, failure or pending user action it clears the installing flag, the
 * progress and the offered update, so the update UI closes. Only failure also sets the
 * install-failed dialog.
 */
package eu.dorretix.imgroupkiosklauncher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

internal class UpdateStatusReceiver(
    private val isInstallingUpdate: MutableState<Boolean>,
    private val updateInstallProgress: MutableState<AppUpdateManager.InstallProgress?>,
    private val availableUpdate: MutableState<AppUpdateManager.UpdateInfo?>,
    private val updateMessageDialog: MutableState<UpdateMessageDialog>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != AppUpdateInstallReceiver.ACTION_UPDATE_INSTALL_UI_STATUS) return
        // A missing or unknown status extra matches no branch and leaves all state unchanged.
        when (intent.getStringExtra(AppUpdateInstallReceiver.EXTRA_UPDATE_INSTALL_UI_STATUS)) {
            AppUpdateInstallReceiver.UI_STATUS_SUCCESS -> {
                isInstallingUpdate.value = false
                updateInstallProgress.value = null
                availableUpdate.value = null
            }

            AppUpdateInstallReceiver.UI_STATUS_FAILURE -> {
                isInstallingUpdate.value = false
                updateInstallProgress.value = null
                availableUpdate.value = null
                updateMessageDialog.value = UpdateMessageDialog.INSTALL_FAILED
            }

            // Pending user action is handled like success, with no dialog shown.
            AppUpdateInstallReceiver.UI_STATUS_PENDING_USER_ACTION -> {
                isInstallingUpdate.value = false
                updateInstallProgress.value = null
                availableUpdate.value = null
            }
        }
    }
}
