/*
 * Shows a blocking update dialog that reports install progress. The message is picked from the
 * progress stage, and the download stage includes a percentage when one is known. A known download
 * percentage drives a determinate bar, and every other case shows an indeterminate spinner. The
 * user cannot close the dialog, so it stays until the caller stops composing it.
 */
package eu.dorretix.imgroupkiosklauncher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

@Composable
internal fun UpdateProgressDialog(progress: AppUpdateManager.InstallProgress) {
    val title = stringResource(R.string.update_progress_title)
    val message = when (progress.stage) {
        // A null percent falls back to the plain downloading text.
        AppUpdateManager.InstallProgressStage.DOWNLOADING -> progress.percent?.let {
            stringResource(R.string.update_progress_downloading_percent, it)
        } ?: stringResource(R.string.update_progress_downloading)
        AppUpdateManager.InstallProgressStage.PREPARING -> stringResource(R.string.update_progress_preparing)
        AppUpdateManager.InstallProgressStage.INSTALLING -> stringResource(R.string.update_progress_installing)
    }

    // Empty dismiss and confirm handlers, together with disabled back-press and outside-tap
    // dismissal, leave the user no way to close it.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        title = {
            Text(text = title)
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(text = message, style = MaterialTheme.typography.bodyLarge)
                if (progress.stage == AppUpdateManager.InstallProgressStage.DOWNLOADING && progress.percent != null) {
                    // Clamped once per progress value, so 150 draws as 100 (a full bar, 1.0f) and
                    // -5 draws as 0.
                    val percent = remember(progress) {
                        progress.percent.coerceIn(0, 100)
                    }
                    LinearProgressIndicator(
                        progress = { percent / 100f },
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // Covers preparing, installing, and downloading with an unknown percent.
                    CircularProgressIndicator()
                }
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    )
}
