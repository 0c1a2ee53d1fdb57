/*
 * Tests the security and surveillance settings. The first test walks the screen's rules for the
 * settings password and the camera credentials, saves, and checks that the password is stored as a
 * salted hash and the camera password only in encrypted form. It then relaunches to see the fields
 * filled from the store. The second calls saveSecuritySettings directly to check that the password
 * is kept, re-salted, or cleared together with the screen-capture grant. The third checks
 * CredentialCipher's round trip and its handling of plain or altered values.
 */
package eu.dorretix.imgroupkiosklauncher

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.dorretix.imgroupkiosklauncher.KioskTestSupport.context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SecuritySurveillanceTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun text(id: Int) = context.getString(id)

    private fun node(id: Int) = rule.onNodeWithText(text(id))

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitFor(id: Int) = waitFor(hasText(text(id)))

    /**
     * Clears the field; an empty value is left cleared, with no text typed.
     */
    private fun SemanticsNodeInteraction.retype(value: String) {
        performTextClearance()
        if (value.isNotEmpty()) performTextInput(value)
    }

    /**
     * Reads the first value of the settings flow through a new repository over the same store.
     */
    private fun stored() = runBlocking { SettingsRepository(context).settings.first() }

    private fun openSecurityScreen() {
        waitFor(R.string.settings_title)
        node(R.string.settings_security_surveillance_button).performScrollTo().performClick()
        waitFor(R.string.security_surveillance_back_button)
    }

    @Test
    fun securityScreenSavesPasswordAndEncryptedStreamCredentials() {
        // The camera permission is granted before launch, so the screen starts with it in place.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        KioskTestSupport.seedSettings()
        KioskTestSupport.launch().use {
            openSecurityScreen()
            val save = node(R.string.settings_save_button)
            // The toggles are found by position: index 0 is password protection, and index 1 below
            // is the camera stream.
            rule.onAllNodes(isToggleable())[0].performClick()
            // Protection on without a stored or typed password, then a mismatching repeat.
            save.performScrollTo().assertIsNotEnabled()
            node(R.string.settings_password_required).assertExists()
            node(R.string.settings_password_label).performTextInput("pw")
            save.assertIsNotEnabled()
            node(R.string.settings_password_mismatch).assertExists()
            node(R.string.settings_password_repeat_label).performTextInput("pw")
            save.assertIsEnabled()

            rule.onAllNodes(isToggleable())[1].performClick()
            val user = node(R.string.settings_onvif_username_label)
            val password = node(R.string.settings_onvif_password_label)
            // The pair rule: both blank, or a user name with a non-empty password.
            for ((name, secret, valid) in listOf(Triple("admin", "", false), Triple(" ", "x", false), Triple("", " ", true), Triple("admin", " ", true))) {
                user.retype(name)
                password.retype(secret)
                if (valid) save.assertIsEnabled() else save.assertIsNotEnabled()
                // Exactly one incomplete-credentials message when invalid and none when valid; the
                // name and secret form the failure label.
                rule.onAllNodes(hasText(text(R.string.settings_onvif_credentials_incomplete))).fetchSemanticsNodes()
                    .let { assertEquals(name + "/" + secret, if (valid) 0 else 1, it.size) }
            }
            password.retype("cam-secret")
            // The expected stream URL uses the device's current IPv4 address, port 8554 and the
            // path /camera. Without an address, the unavailable message is expected instead.
            val address = LocalNetworkAddress.currentIpv4Address()
            rule.onNodeWithText(
                address?.let { context.getString(R.string.settings_onvif_stream_url, "rtsp://$it:8554/camera") }
                    ?: text(R.string.settings_onvif_stream_url_unavailable)
            ).assertExists()

            save.performScrollTo().performClick()
            // Save ends by emptying both password fields.
            for (field in listOf(R.string.settings_password_label, R.string.settings_password_repeat_label)) {
                waitFor(hasText(text(field)) and hasText(""))
            }
        }
        val settings = stored()
        assertTrue(settings.settingsPasswordProtectionEnabled)
        // The typed password must match the stored salt and hash.
        assertTrue(PasswordManager.matchesPassword("pw", settings.settingsPasswordSalt, settings.settingsPasswordHash))
        assertEquals("admin", settings.onvifCameraUsername)
        // Reads the raw preference: the stored camera password must be non-empty and must not
        // contain the plain text.
        val raw = runBlocking { context.settingsDataStore.data.first() }[stringPreferencesKey("onvif_camera_password")]
        assertFalse(raw.isNullOrEmpty() || raw.contains("cam-secret"))

        KioskTestSupport.launch().use {
            openSecurityScreen()
            // The screen copies the stored values into its fields once they are read.
            rule.waitUntil(10_000) { rule.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().size == 2 }
            rule.onNodeWithContentDescription(text(R.string.settings_password_show)).performClick()
            node(R.string.settings_onvif_password_label).assert(hasText("cam-secret"))
        }
    }

    @Test
    fun savingWithProtectionAndScreenStreamOffClearsPasswordAndGrant() = runBlocking {
        val repository = SettingsRepository(context)
        KioskTestSupport.seedSettings()
        var changes = 0
        // changes counts calls to the callback passed to saveSecuritySettings; all other fields
        // stay empty or off.
        suspend fun save(protection: Boolean, password: String, screen: Boolean) = saveSecuritySettings(
            repository, { changes++ }, protection, password, false, "", "", screen, "", ""
        )
        save(true, "pw", true)
        val first = stored()
        // Protection still on with no new password keeps the stored one.
        save(true, "", true)
        assertEquals(first.settingsPasswordHash, stored().settingsPasswordHash)
        save(true, "pw", true)
        // Saving the same password again gives a new salt.
        assertNotEquals(first.settingsPasswordSalt, stored().settingsPasswordSalt)
        // The callback is not called while the screen stream stays on.
        assertEquals(0, changes)

        // Stores a screen-capture grant so the next save can be seen to clear it.
        ScreenCapturePermissionStore.set(-1, Intent())
        save(false, "pw", false)
        // Protection off and screen stream off return every setting to its default, remove the
        // grant and call the callback once.
        assertEquals(AppSettings(), stored())
        assertFalse(ScreenCapturePermissionStore.hasGrant())
        assertEquals(1, changes)
    }

    @Test
    fun credentialCipherRoundTripsAndRejectsForeignValues() {
        val secret = "pässwörd:1"
        val encrypted = CredentialCipher.encrypt(secret)
        assertFalse(encrypted.contains(secret))
        // Encrypting the same secret twice gives different text, so the output does not depend on
        // the secret alone.
        assertNotEquals(encrypted, CredentialCipher.encrypt(secret))
        assertEquals(secret, CredentialCipher.decrypt(encrypted))
        // The empty string maps to itself in both directions.
        assertEquals("", CredentialCipher.encrypt(""))
        assertEquals("", CredentialCipher.decrypt(""))
        // Plain text left from an older store, or a changed value, reads as empty.
        assertEquals("", CredentialCipher.decrypt("cam-secret"))
        assertEquals("", CredentialCipher.decrypt(encrypted.dropLast(4) + "AAAA"))
    }
}
