/*
 * Saves the security form's settings to the repository. It stores the password protection flag,
 * then either clears the password or stores a salted hash of a newly entered one. After that it
 * stores the enabled flag and credentials for the camera stream and for the screen stream. Turning
 * the screen stream off also resets the screen capture permission.
 */
package eu.dorretix.imgroupkiosklauncher

internal suspend fun saveSecuritySettings(
    repository: SettingsRepository,
    onScreenProjectionPermissionChanged: () -> Unit,
    passwordProtectionEnabled: Boolean,
    password: String,
    onvifCameraStreamEnabled: Boolean,
    onvifCameraUsername: String,
    onvifCameraPassword: String,
    onvifScreenStreamEnabled: Boolean,
    onvifScreenUsername: String,
    onvifScreenPassword: String
) {
    repository.setSettingsPasswordProtectionEnabled(passwordProtectionEnabled)
    // Turning protection off erases the stored password. Turning it on with an empty password
    // leaves the existing salt and hash untouched, so a blank field keeps the old password.
    if (!passwordProtectionEnabled) {
        repository.clearSettingsPassword()
    } else if (password.isNotEmpty()) {
        // Each password change gets a fresh salt, and the hash is derived from that salt. Both are
        // saved so the password can be checked later.
        val salt = PasswordManager.createSalt()
        val hash = PasswordManager.createPasswordHash(password, salt)
        repository.setSettingsPasswordSalt(salt)
        repository.setSettingsPasswordHash(hash)
    }

    repository.setOnvifCameraStreamEnabled(onvifCameraStreamEnabled)
    repository.setOnvifCameraCredentials(
        onvifCameraUsername,
        onvifCameraPassword
    )

    repository.setOnvifScreenStreamEnabled(onvifScreenStreamEnabled)
    repository.setOnvifScreenCredentials(
        onvifScreenUsername,
        onvifScreenPassword
    )

    // Turning off the screen stream discards any saved screen capture grant, and the callback lets
    // the caller refresh state that depends on it.
    if (!onvifScreenStreamEnabled) {
        ScreenCapturePermissionStore.clear()
        onScreenProjectionPermissionChanged()
    }
}
