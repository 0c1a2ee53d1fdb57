/*
 * Drives the settings screen across two launches and checks password hashing directly. The first
 * test seeds a password hash and no start URL, so the form opens freely. It then checks that
 * invalid interval values block saving, saves valid values, and waits until the repository holds
 * them. The second launch has a start URL, so the offline screen comes first: ten Back presses
 * raise the password dialog, and only the right password opens the form with the saved values. The
 * second test checks that a hash matches only its exact password and salt.
 */
package eu.dorretix.imgroupkiosklauncher

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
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

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    /**
     * The empty rule owns no activity: each KioskTestSupport.launch starts one, and the rule finds
     * the Compose content of whatever is on screen.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Expected texts come from string resources, so the assertions follow the app's resources
     * rather than fixed words.
     */
    private fun text(id: Int) = context.getString(id)

    /**
     * Screens appear after asynchronous settings reads, so this polls for up to 10,000 ms until at
     * least one node shows the string instead of asserting at once.
     */
    private fun waitFor(id: Int) = rule.waitUntil(10_000) { rule.onAllNodesWithTextOf(id).isNotEmpty() }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextOf(id: Int) =
        onAllNodes(hasText(text(id))).fetchSemanticsNodes()

    @Test
    fun settingsSaveTheFormAndAPasswordGuardsThemOnTheNextLaunch() {
        val salt = PasswordManager.createSalt()
        // The hash and salt are written before launch, so the first settings read already sees
        // password protection on.
        KioskTestSupport.seedSettings {
            setSettingsPasswordProtectionEnabled(true)
            setSettingsPasswordSalt(salt)
            setSettingsPasswordHash(PasswordManager.createPasswordHash("secret", salt))
        }
        // No start URL: settings are the first screen, without the password.
        KioskTestSupport.launch().use {
            waitFor(R.string.settings_title)
            val interval = rule.onNodeWithText(text(R.string.settings_network_interval_label))
            val save = rule.onNodeWithText(text(R.string.settings_save_button))
            // Zero, empty and non-numeric text must each disable Save and show the error; the
            // field is cleared first so each value is typed on its own.
            for (bad in listOf("0", "", "abc")) {
                interval.performTextClearance()
                interval.performTextInput(bad)
                // Save is scrolled into view first, since it may lie below the visible part of the
                // form.
                save.performScrollTo().assertIsNotEnabled()
                rule.onNodeWithText(text(R.string.settings_network_interval_error)).assertExists()
            }
            interval.performTextClearance()
            interval.performTextInput("30")
            rule.onNodeWithText(text(R.string.settings_network_interval_error)).assertDoesNotExist()
            // The URL is typed with spaces around it, but it is read back later without them, so
            // saving trims it. The second launch expects the offline screen, so nothing should
            // answer at this address.
            rule.onNodeWithText(text(R.string.settings_start_url_label)).performTextInput("  http://127.0.0.1:1/  ")
            // After this single click the second launch expects the switch on, so it starts out
            // off.
            rule.onNodeWithText(text(R.string.settings_no_cache_label)).performClick()
            save.performScrollTo().assertIsEnabled().performClick()
            // Saving is asynchronous. The test waits on the repository's stored interval rather
            // than on the UI, so the next launch reads the saved values.
            rule.waitUntil(10_000) { runBlocking { SettingsRepository(context).settings.first() }.networkCheckIntervalSeconds == 30 }
        }
        // A start URL now: settings open with ten Back presses, behind the password.
        KioskTestSupport.launch().use { scenario ->
            waitFor(R.string.offline_wifi_settings_button)
            // Back presses go through the dispatcher on the activity's thread, ten in a row, the
            // count this launch needs to offer settings.
            scenario.onActivity { activity -> repeat(10) { activity.onBackPressedDispatcher.onBackPressed() } }
            waitFor(R.string.settings_password_dialog_title)
            val field = rule.onNodeWithText(text(R.string.settings_password_dialog_password_label))
            field.performTextInput("wrong")
            rule.onNodeWithText(text(R.string.settings_password_dialog_confirm)).performClick()
            // A wrong password shows the error and keeps the form closed.
            rule.onNodeWithText(text(R.string.settings_password_dialog_error)).assertExists()
            rule.onNodeWithText(text(R.string.settings_title)).assertDoesNotExist()
            field.performTextClearance()
            field.performTextInput("secret")
            rule.onNodeWithText(text(R.string.settings_password_dialog_confirm)).performClick()
            // The form copies the stored values into its fields once they are read.
            rule.waitUntil(10_000) {
                // The label and the value sit in one merged text-field node, so both texts are
                // matched on the same node.
                rule.onAllNodes(hasText(text(R.string.settings_start_url_label)) and hasText("http://127.0.0.1:1/"))
                    .fetchSemanticsNodes().isNotEmpty()
            }
            rule.onNodeWithText(text(R.string.settings_network_interval_label)).assert(hasText("30"))
            rule.onNodeWithText(text(R.string.settings_no_cache_label)).assertIsOn()
        }
    }

    @Test
    fun passwordHashMatchesOnlyTheRightPasswordAndSalt() {
        val salt = PasswordManager.createSalt()
        val hash = PasswordManager.createPasswordHash("secret", salt)
        // Two salts in a row differ, so each call makes a new salt.
        assertNotEquals(salt, PasswordManager.createSalt())
        // The hash is Base64 text: a 32-byte digest, for one, fills 11 four-character groups, 44
        // characters.
        assertEquals(44, hash.length)
        assertTrue(PasswordManager.matchesPassword("secret", salt, hash))
        assertFalse(PasswordManager.matchesPassword("Secret", salt, hash))
        assertFalse(PasswordManager.matchesPassword("secret", PasswordManager.createSalt(), hash))
        // Empty password, salt or stored hash each give false rather than matching.
        assertFalse(PasswordManager.matchesPassword("", salt, hash))
        assertFalse(PasswordManager.matchesPassword("secret", "", hash))
        assertFalse(PasswordManager.matchesPassword("secret", salt, ""))
        // Stored values that are not Base64 are a mismatch, not a crash.
        assertFalse(PasswordManager.matchesPassword("secret", "not base64!", hash))
        assertFalse(PasswordManager.matchesPassword("secret", salt, "not base64!"))
        // Neither an empty string nor the test password matches the master password.
        assertFalse(PasswordManager.matchesMasterPassword(""))
        assertFalse(PasswordManager.matchesMasterPassword("secret"))
    }
}
