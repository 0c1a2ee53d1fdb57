/*
 * Handles the status broadcasts that PackageInstaller sends for an app update session. Each
 * outcome becomes one of three UI status strings, rebroadcast only inside this app's package. When
 * user action is pending, it starts the system confirmation screen; on success, it relaunches the
 * app's launcher activity; on failure, it shows a long toast. A pending status whose confirmation
 * intent is missing or cannot be started is downgraded to failure, so listeners may see pending
 * followed by failure.
 */
package eu.dorretix.imgroupkiosklauncher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

class AppUpdateInstallReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_UPDATE_INSTALL_STATUS = "eu.dorretix.imgroupkiosklauncher.UPDATE_INSTALL_STATUS"
        /**
         * This is the action of the in-app broadcast sent by sendUiStatus, whose extra holds one
         * of the three UI_STATUS values.
         */
        const val ACTION_UPDATE_INSTALL_UI_STATUS = "eu.dorretix.imgroupkiosklauncher.UPDATE_INSTALL_UI_STATUS"
        const val EXTRA_UPDATE_INSTALL_UI_STATUS = "update_install_ui_status"
        const val UI_STATUS_PENDING_USER_ACTION = "pending_user_action"
        const val UI_STATUS_SUCCESS = "success"
        const val UI_STATUS_FAILURE = "failure"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so such an intent falls into the else
        // branch and is reported as a failure.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                sendUiStatus(context, UI_STATUS_PENDING_USER_ACTION)
                val confirmationIntent = getConfirmationIntent(intent)
                if (confirmationIntent != null) {
                    try {
                        // A receiver context has no activity task, so NEW_TASK is required to
                        // start the confirmation screen from here.
                        confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(confirmationIntent)
                    } catch (_: Exception) {
                        sendUiStatus(context, UI_STATUS_FAILURE)
                        showInstallFailure(context)
                    }
                } else {
                    sendUiStatus(context, UI_STATUS_FAILURE)
                    showInstallFailure(context)
                }
            }

            PackageInstaller.STATUS_SUCCESS -> {
                sendUiStatus(context, UI_STATUS_SUCCESS)
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the launcher activity
                // forward instead of stacking a new one.
                val launchIntent = context.packageManager
                    .getLaunchIntentForPackage(context.packageName)
                    ?.apply {
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                    }
                // If there is no launch intent or starting it fails, success has already been
                // broadcast and nothing further happens.
                if (launchIntent != null) {
                    try {
                        context.startActivity(launchIntent)
                    } catch (_: Exception) {
                    }
                }
            }

            else -> {
                // Every other status code, including aborted or conflicting installs, is treated
                // as a failure.
                sendUiStatus(context, UI_STATUS_FAILURE)
                showInstallFailure(context)
            }
        }
    }

    /**
     * Reads the confirmation intent from EXTRA_INTENT, using the typed getter on API 33 and later
     * and the untyped one before that.
     */
    @Suppress("DEPRECATION")
    private fun getConfirmationIntent(intent: Intent): Intent? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }
    }

    private fun sendUiStatus(context: Context, status: String) {
        val statusIntent = Intent(ACTION_UPDATE_INSTALL_UI_STATUS).apply {
            // Restricting the broadcast to this package keeps other apps from receiving the
            // install status.
            setPackage(context.packageName)
            putExtra(EXTRA_UPDATE_INSTALL_UI_STATUS, status)
        }
        context.sendBroadcast(statusIntent)
    }

    private fun showInstallFailure(context: Context) {
        Toast.makeText(
            context,
            context.getString(R.string.update_install_failed_toast),
            Toast.LENGTH_LONG
        ).show()
    }
}
