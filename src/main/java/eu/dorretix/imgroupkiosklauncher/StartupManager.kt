/*
 * Decides the startup outcome by reading the settings once, then checking the start URL in a fixed
 * order: blank URL, network availability, reachability. Each check can stop early with its own
 * StartupResult, so the reachability request runs only when the first two pass.
 */
package eu.dorretix.imgroupkiosklauncher

import kotlinx.coroutines.flow.first

class StartupManager(
    private val settingsRepository: SettingsRepository,
    private val networkMonitor: NetworkMonitor,
    private val urlHealthChecker: UrlHealthChecker
) {
    suspend fun runChecks(): StartupResult {
        val settings = try {
            settingsRepository.settings.first()
        } catch (_: Exception) {
            return StartupResult.SETTINGS_REQUIRED
        }

        return checkStartUrl(settings.startUrl)
    }

    suspend fun checkStartUrl(startUrl: String): StartupResult {
        if (startUrl.isBlank()) {
            return StartupResult.SETTINGS_REQUIRED
        }

        if (!networkMonitor.isNetworkAvailable()) {
            return StartupResult.NO_NETWORK
        }

        val isReachable = urlHealthChecker.isReachable(startUrl)
        return if (isReachable) StartupResult.ONLINE else StartupResult.URL_UNREACHABLE
    }
}
