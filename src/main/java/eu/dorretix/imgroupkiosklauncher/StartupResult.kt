/*
 * Possible outcomes of the startup checks, one per stopping point.
 */
package eu.dorretix.imgroupkiosklauncher

enum class StartupResult {
    SETTINGS_REQUIRED,
    ONLINE,
    NO_NETWORK,
    URL_UNREACHABLE
}
