/*
 * Suspends while the settings repository stores lock task as turned on.
 */
package eu.dorretix.imgroupkiosklauncher

internal suspend fun enableLockTask(repository: SettingsRepository) {
    repository.setLockTaskEnabled(true)
}
