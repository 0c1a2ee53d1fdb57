/*
 * Suspends while the settings repository stores lock task as turned off.
 */
package eu.dorretix.imgroupkiosklauncher

internal suspend fun disableLockTask(repository: SettingsRepository) {
    repository.setLockTaskEnabled(false)
}
