/*
 * Stores the launcher's settings in a Preferences DataStore and exposes them as one AppSettings
 * stream. Reads map each stored snapshot to AppSettings, filling defaults for keys never written.
 * Each setter runs its own edit transaction. Only the two credential setters and
 * clearSettingsPassword change more than one key, and each of those does it in a single atomic
 * edit. ONVIF passwords pass through CredentialCipher on write and read, while the settings
 * password hash and salt are stored exactly as given.
 */
package eu.dorretix.imgroupkiosklauncher

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared once at top level so every SettingsRepository shares one DataStore for "app_settings";
 * DataStore allows only one active instance per file in a process.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_settings")

class SettingsRepository(private val context: Context) {

    // Emits a new AppSettings after every committed edit. On a fresh install this gives an empty
    // startUrl, a 15 second network check interval and every flag false. A missing ONVIF password
    // hands an empty string to CredentialCipher.decrypt.
    val settings: Flow<AppSettings> = context.settingsDataStore.data.map { preferences ->
        AppSettings(
            startUrl = preferences[Keys.START_URL] ?: "",
            webViewNoCacheEnabled = preferences[Keys.WEBVIEW_NO_CACHE_ENABLED] ?: false,
            networkCheckIntervalSeconds = preferences[Keys.NETWORK_CHECK_INTERVAL_SECONDS] ?: 15,
            settingsPasswordProtectionEnabled = preferences[Keys.SETTINGS_PASSWORD_PROTECTION_ENABLED] ?: false,
            settingsPasswordHash = preferences[Keys.SETTINGS_PASSWORD_HASH] ?: "",
            settingsPasswordSalt = preferences[Keys.SETTINGS_PASSWORD_SALT] ?: "",
            launcherPromptDeclined = preferences[Keys.LAUNCHER_PROMPT_DECLINED] ?: false,
            lockTaskEnabled = preferences[Keys.LOCK_TASK_ENABLED] ?: false,
            onvifCameraStreamEnabled = preferences[Keys.ONVIF_CAMERA_STREAM_ENABLED] ?: false,
            onvifCameraUsername = preferences[Keys.ONVIF_CAMERA_USERNAME] ?: "",
            onvifCameraPassword = CredentialCipher.decrypt(preferences[Keys.ONVIF_CAMERA_PASSWORD].orEmpty()),
            onvifScreenStreamEnabled = preferences[Keys.ONVIF_SCREEN_STREAM_ENABLED] ?: false,
            onvifScreenUsername = preferences[Keys.ONVIF_SCREEN_USERNAME] ?: "",
            onvifScreenPassword = CredentialCipher.decrypt(preferences[Keys.ONVIF_SCREEN_PASSWORD].orEmpty())
        )
    }

    // Stored verbatim with no trimming or URL check. edit suspends until the change is written,
    // and the settings flow then emits the new value.
    suspend fun setStartUrl(value: String) {
        context.settingsDataStore.edit { it[Keys.START_URL] = value }
    }

    suspend fun setWebViewNoCacheEnabled(value: Boolean) {
        context.settingsDataStore.edit { it[Keys.WEBVIEW_NO_CACHE_ENABLED] = value }
    }

    // No range check is done here, so zero or negative values are persisted as given.
    suspend fun setNetworkCheckIntervalSeconds(value: Int) {
        context.settingsDataStore.edit { it[Keys.NETWORK_CHECK_INTERVAL_SECONDS] = value }
    }

    suspend fun setSettingsPasswordProtectionEnabled(value: Boolean) {
        context.settingsDataStore.edit { it[Keys.SETTINGS_PASSWORD_PROTECTION_ENABLED] = value }
    }

    // Hash and salt are written in separate transactions, so an observer of the settings flow can
    // briefly see a new hash paired with the old salt.
    suspend fun setSettingsPasswordHash(value: String) {
        context.settingsDataStore.edit { it[Keys.SETTINGS_PASSWORD_HASH] = value }
    }

    suspend fun setSettingsPasswordSalt(value: String) {
        context.settingsDataStore.edit { it[Keys.SETTINGS_PASSWORD_SALT] = value }
    }

    // Both keys are removed in one edit, so they disappear together and read back as empty
    // strings. The protection-enabled flag is left unchanged.
    suspend fun clearSettingsPassword() {
        context.settingsDataStore.edit {
            it.remove(Keys.SETTINGS_PASSWORD_HASH)
            it.remove(Keys.SETTINGS_PASSWORD_SALT)
        }
    }

    suspend fun setLauncherPromptDeclined(value: Boolean) {
        context.settingsDataStore.edit { it[Keys.LAUNCHER_PROMPT_DECLINED] = value }
    }

    suspend fun setLockTaskEnabled(value: Boolean) {
        context.settingsDataStore.edit { it[Keys.LOCK_TASK_ENABLED] = value }
    }

    suspend fun setOnvifCameraStreamEnabled(value: Boolean) {
        context.settingsDataStore.edit { it[Keys.ONVIF_CAMERA_STREAM_ENABLED] = value }
    }

    // The username is trimmed, but the password is kept as typed, including surrounding
    // whitespace. The password is encrypted before it reaches disk, and both keys change
    // atomically.
    suspend fun setOnvifCameraCredentials(username: String, password: String) {
        context.settingsDataStore.edit {
            it[Keys.ONVIF_CAMERA_USERNAME] = username.trim()
            it[Keys.ONVIF_CAMERA_PASSWORD] = CredentialCipher.encrypt(password)
        }
    }

    suspend fun setOnvifScreenStreamEnabled(value: Boolean) {
        context.settingsDataStore.edit { it[Keys.ONVIF_SCREEN_STREAM_ENABLED] = value }
    }

    // Same handling as the camera credentials, but under the separate screen-stream keys.
    suspend fun setOnvifScreenCredentials(username: String, password: String) {
        context.settingsDataStore.edit {
            it[Keys.ONVIF_SCREEN_USERNAME] = username.trim()
            it[Keys.ONVIF_SCREEN_PASSWORD] = CredentialCipher.encrypt(password)
        }
    }

    // These string names are the keys persisted on disk; renaming one makes earlier stored values
    // unreadable, so they fall back to the defaults in settings.
    private object Keys {
        val START_URL = stringPreferencesKey("start_url")
        val WEBVIEW_NO_CACHE_ENABLED = booleanPreferencesKey("webview_no_cache_enabled")
        val NETWORK_CHECK_INTERVAL_SECONDS = intPreferencesKey("network_check_interval_seconds")
        val SETTINGS_PASSWORD_PROTECTION_ENABLED = booleanPreferencesKey("settings_password_protection_enabled")
        val SETTINGS_PASSWORD_HASH = stringPreferencesKey("settings_password_hash")
        val SETTINGS_PASSWORD_SALT = stringPreferencesKey("settings_password_salt")
        val LAUNCHER_PROMPT_DECLINED = booleanPreferencesKey("launcher_prompt_declined")
        val LOCK_TASK_ENABLED = booleanPreferencesKey("lock_task_enabled")
        val ONVIF_CAMERA_STREAM_ENABLED = booleanPreferencesKey("onvif_camera_stream_enabled")
        val ONVIF_CAMERA_USERNAME = stringPreferencesKey("onvif_camera_username")
        val ONVIF_CAMERA_PASSWORD = stringPreferencesKey("onvif_camera_password")
        val ONVIF_SCREEN_STREAM_ENABLED = booleanPreferencesKey("onvif_screen_stream_enabled")
        val ONVIF_SCREEN_USERNAME = stringPreferencesKey("onvif_screen_username")
        val ONVIF_SCREEN_PASSWORD = stringPreferencesKey("onvif_screen_password")
    }
}
