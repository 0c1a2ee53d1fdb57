/*
 * Tests the QR provisioning dialog that opens from settings and the ProvisioningManager checks
 * behind it. The first test serves a 64 KiB APK on the app's fixed port in two halves held apart
 * by a latch, so the progress and the locked inputs can be checked while the download is halfway.
 * It then pulls the QR bitmap out of the composition by reflection, decodes it with ZXing and
 * compares every JSON field, including the SHA-256 of the served bytes. The other tests cover
 * refused input, a failed download, device-owner detection, checksum and Wi-Fi rules, and payload
 * building.
 */
package eu.dorretix.imgroupkiosklauncher

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.sun.net.httpserver.HttpServer
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A kiosk tablet's screen: the dialog does not scroll, and its Generate button falls outside a phone's. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1024dp-h768dp")
class ProvisioningTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context get() = KioskTestSupport.context
    /**
     * A getter, so each use builds a new ProvisioningManager over the application context.
     */
    private val manager get() = ProvisioningManager(context)

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /**
     * Polls for up to 10 s until some node shows exactly this text, and throws if none appears.
     */
    private fun waitForText(value: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }

    /** No start URL: the app opens on settings, whose QR button opens the dialog. */
    private fun openDialog() {
        KioskTestSupport.seedSettings()
        KioskTestSupport.launch()
        waitForText(text(R.string.settings_qr_provisioning_button))
        // The button can sit below the visible part of the settings list, so it is scrolled into
        // view before the click.
        rule.onNodeWithText(text(R.string.settings_qr_provisioning_button)).performScrollTo().performClick()
        waitForText(text(R.string.provisioning_dialog_title))
    }

    /** The bitmap the dialog's Image paints. */
    private fun shownQrBitmap(description: String): Bitmap {
        // An Image carries its painter in a modifier element whose class is named PainterElement.
        // Its private painter field and BitmapPainter's private image field are read by
        // reflection, so this breaks if those internal names change.
        val element = rule.onNodeWithContentDescription(description).fetchSemanticsNode().layoutInfo.getModifierInfo()
            .map { it.modifier }.first { it.javaClass.simpleName == "PainterElement" }
        val painter = element.javaClass.getDeclaredField("painter").apply { isAccessible = true }.get(element)
        val image = BitmapPainter::class.java.getDeclaredField("image").apply { isAccessible = true }.get(painter)
        return (image as ImageBitmap).asAndroidBitmap()
    }

    /**
     * Copies the ARGB pixels row by row, with the stride equal to the width, and hands them to
     * ZXing. The PURE_BARCODE hint says the image is the bare code, unrotated, as a generated
     * image is.
     */
    private fun decodeQr(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    @Test
    fun settingsQrButtonDownloadsApkAndShowsDeviceOwnerQrCode() {
        // 65 536 bytes, each the low byte of index times 7, so the content is not uniform.
        val apk = ByteArray(64 * 1024) { (it * 7).toByte() }
        // Keeps the server's handler from sending the second half until the test releases it; the
        // handler waits at most 20 s.
        val secondHalf = CountDownLatch(1)
        val server = KioskTestSupport.serverOn8765()
        server.createContext("/app-update.apk") { exchange ->
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use {
                it.write(apk, 0, apk.size / 2)
                it.flush()
                secondHalf.await(20, TimeUnit.SECONDS)
                it.write(apk, apk.size / 2, apk.size / 2)
            }
        }
        server.start()
        try {
            openDialog()
            rule.onNodeWithText(text(R.string.provisioning_apk_download_url)).assertExists()
            rule.onNodeWithText(text(R.string.provisioning_wifi_ssid_label)).performTextInput("Kiosk Net")
            rule.onNodeWithText(text(R.string.provisioning_wifi_password_label)).performTextInput("pass word")
            // onNode fails unless exactly one toggleable sits inside the dialog. Turning it on is
            // what makes the expected hidden-network flag true.
            rule.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
            rule.onNodeWithText(text(R.string.provisioning_generate_button)).performClick()
            // Half the file is served: the progress shows 50 % until the rest follows.
            waitForText(text(R.string.provisioning_apk_download_progress, 50))
            // The inputs the code is made from stay as they are until it is shown.
            rule.onNodeWithText(text(R.string.provisioning_wifi_ssid_label)).assertIsNotEnabled()
            // Lets the handler write the remaining 32 768 bytes so the download, checksum and QR
            // code can complete.
            secondHalf.countDown()
            val description = text(R.string.provisioning_qr_content_description)
            rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
            val json = JSONObject(decodeQr(shownQrBitmap(description)))
            // The checksum is URL-safe Base64 without padding of the SHA-256 digest: 32 bytes give
            // 43 characters. A typed password is expected to yield the security type WPA.
            val expected = mapOf(
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME to
                    ComponentName(context, KioskDeviceAdminReceiver::class.java).flattenToString(),
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION to text(R.string.provisioning_apk_download_url),
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM to
                    Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(apk)),
                DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID to "Kiosk Net",
                DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE to "WPA",
                DevicePolicyManager.EXTRA_PROVISIONING_WIFI_HIDDEN to true,
                DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD to "pass word",
            )
            // The whole map is compared, so any extra or missing key in the QR JSON fails the
            // test.
            assertEquals(expected, json.keys().asSequence().associateWith { json.get(it) })
        } finally {
            // Counting down again frees the handler thread if the test failed before the first
            // release, and stopping the server frees port 8765 for the next run.
            secondHalf.countDown()
            server.stop(0)
        }
    }

    @Test
    fun dialogRefusesBadInputShowsFailedDownloadAndKnowsDeviceOwner() {
        openDialog()
        val url = rule.onNodeWithText(text(R.string.provisioning_apk_url_label))
        val generate = rule.onNodeWithText(text(R.string.provisioning_generate_button))
        // A non-http scheme marks the field with an error and keeps Generate disabled.
        url.performTextReplacement("ftp://127.0.0.1/app.apk")
        url.assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        generate.assertIsNotEnabled()
        url.performTextReplacement("http://127.0.0.1:1/app.apk")
        rule.onNodeWithText(text(R.string.provisioning_wifi_ssid_label)).performTextInput("Net")
        // An SSID without a password is not enough here.
        generate.assertIsNotEnabled()
        rule.onNodeWithText(text(R.string.provisioning_wifi_password_label)).performTextInput("secret")
        generate.assertIsEnabled().performClick()
        // The download from the given URL fails, and the dialog shows the message for a checksum
        // it could not compute.
        waitForText(text(R.string.provisioning_auto_checksum_error))
        rule.onNodeWithText(text(R.string.provisioning_dialog_close)).performClick()
        // Once the shadow reports this app's receiver as device owner, reopening the dialog shows
        // the already-device-owner message instead of the form.
        shadowOf(context.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(context, KioskDeviceAdminReceiver::class.java))
        rule.onNodeWithText(text(R.string.settings_qr_provisioning_button)).performScrollTo().performClick()
        waitForText(text(R.string.provisioning_dialog_already_device_owner))
    }

    @Test
    fun checksumAndWifiInputRules() {
        // 6 × 7 + 1 = 43 URL-safe Base64 characters, the length of an unpadded SHA-256 digest.
        val digest = "Az09_-".repeat(7) + "x"
        // Surrounding spaces and a single trailing '=' are accepted. A 42-character value, the
        // standard-Base64 '+' or '/', a leading '=' and an empty string are refused.
        assertTrue(listOf(digest, " $digest ", "$digest=").all(manager::isChecksumValid))
        assertFalse(listOf(digest.drop(1), digest.replace('_', '+'), digest.replace('-', '/'), "=$digest", "").any(manager::isChecksumValid))
        // A blank SSID passes even with an empty password under WPA. With an SSID, WPA needs a
        // password that is not only spaces, while OPEN needs none.
        assertTrue(manager.isWifiInputValid(" ", "", ProvisioningWifiSecurity.WPA_WPA2))
        assertTrue(manager.isWifiInputValid("Net", "", ProvisioningWifiSecurity.OPEN))
        assertTrue(manager.isWifiInputValid("Net", " pw ", ProvisioningWifiSecurity.WPA_WPA2))
        assertFalse(manager.isWifiInputValid("Net", "  ", ProvisioningWifiSecurity.WPA_WPA2))
    }

    @Test
    fun payloadTrimsAndLeavesOutWhatDoesNotApply() {
        val checksum = "Az09_-".repeat(7) + "x"
        // Under OPEN the URL and SSID are trimmed, the security type is NONE, hidden is false, and
        // the given password is left out.
        val open = JSONObject(manager.createProvisioningPayload(" https://h/a.apk ", checksum, " Net ", "ignored", ProvisioningWifiSecurity.OPEN))
        assertEquals("https://h/a.apk", open.getString(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION))
        assertEquals("Net" to "NONE", open.getString(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID) to open.getString(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE))
        assertFalse(open.getBoolean(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_HIDDEN))
        assertFalse(open.has(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD))
        // Without Wi-Fi arguments only the admin component, download location and checksum remain.
        val noWifi = JSONObject(manager.createProvisioningPayload("http://h/a.apk", checksum))
        assertEquals(3, noWifi.length())
        // A checksum of the wrong shape, or an SSID whose password is empty under the default
        // security, is refused with an exception.
        assertThrows(IllegalArgumentException::class.java) { manager.createProvisioningPayload("http://h/a.apk", "short") }
        assertThrows(IllegalArgumentException::class.java) { manager.createProvisioningPayload("http://h/a.apk", checksum, "Net", "") }
    }
}
