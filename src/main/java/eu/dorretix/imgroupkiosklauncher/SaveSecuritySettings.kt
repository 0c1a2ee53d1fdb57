package eu.dorretix.imgroupkiosklauncher

import androidx.compose.runtime.MutableState

internal suspend fun saveSecuritySettings(
    repository: SettingsRepository,
    onScreenProjectionPermissionChanged: () -> Unit,
    passwordProtectionEnabled: MutableState<Boolean>,
    password: MutableState<String>,
    onvifCameraStreamEnabled: MutableState<Boolean>,
    onvifCameraUsername: MutableState<String>,
    onvifCameraPassword: MutableState<String>,
    onvifScreenStreamEnabled: MutableState<Boolean>,
    onvifScreenUsername: MutableState<String>,
    onvifScreenPassword: MutableState<String>,
    passwordRepeat: MutableState<String>
) {
    // The flag is stored whatever else happens below.
    repository.setSettingsPasswordProtectionEnabled(passwordProtectionEnabled.value)
    // Turning protection off also removes any stored password.
    if (!passwordProtectionEnabled.value) {
        repository.clearSettingsPassword()
    } else if (password.value.isNotEmpty()) {
        // A new salt is created on every save that sets a password.
        val salt = PasswordManager.createSalt()
        val hash = PasswordManager.createPasswordHash(password.value, salt)
        repository.setSettingsPasswordSalt(salt)
        repository.setSettingsPasswordHash(hash)
    }

    repository.setOnvifCameraStreamEnabled(onvifCameraStreamEnabled.value)
    repository.setOnvifCameraCredentials(
        onvifCameraUsername.value,
        onvifCameraPassword.value
    )

    repository.setOnvifScreenStreamEnabled(onvifScreenStreamEnabled.value)
    repository.setOnvifScreenCredentials(
        onvifScreenUsername.value,
        onvifScreenPassword.value
    )

    // The stored capture permission is cleared only when screen streaming is off; the callback
    // runs after it.
    if (!onvifScreenStreamEnabled.value) {
        ScreenCapturePermissionStore.clear()
        onScreenProjectionPermissionChanged()
    }
    // Both entry fields are emptied after saving.
    password.value = ""
    passwordRepeat.value = ""
}
