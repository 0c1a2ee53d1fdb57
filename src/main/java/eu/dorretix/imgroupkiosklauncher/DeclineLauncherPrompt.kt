/*
 * Records in the settings repository that the launcher prompt was declined.
 */
package eu.dorretix.imgroupkiosklauncher

internal suspend fun declineLauncherPrompt(repository: SettingsRepository) {
    repository.setLauncherPromptDeclined(true)
}
