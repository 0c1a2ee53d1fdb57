/*
 * Shows a full-screen, centered offline notice: a title, a message chosen from the StartupResult
 * passed in, a retry hint, and a button that hands control back through onOpenWifiSettings. The
 * composable keeps no state of its own, so what it shows depends only on the reason passed in.
 */
package eu.dorretix.imgroupkiosklauncher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun OfflineScreen(
    reason: StartupResult,
    onOpenWifiSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    // NO_NETWORK gets its own text, while URL_UNREACHABLE and any other StartupResult share the
    // unreachable-URL message, so a new result value falls back to that text.
    val message = when (reason) {
        StartupResult.NO_NETWORK -> R.string.offline_no_network_message
        StartupResult.URL_UNREACHABLE -> R.string.offline_url_unreachable_message
        else -> R.string.offline_url_unreachable_message
    }

    // spacedBy with CenterVertically puts 20dp between each child and centers the whole group
    // vertically inside the 32dp padding.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.offline_title),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center
        )
        Text(
            text = stringResource(message),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center
        )
        // The retry hint uses onSurfaceVariant and a smaller style than the lines above.
        Text(
            text = stringResource(R.string.offline_retry_message),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )

        // heightIn sets only a minimum, so the button is at least 56dp tall but can grow for a
        // longer label.
        OutlinedButton(
            onClick = onOpenWifiSettings,
            modifier = Modifier.heightIn(min = 56.dp)
        ) {
            Text(stringResource(R.string.offline_wifi_settings_button))
        }
    }
}
