/*
 * Runs the update check and install end to end against a local HTTP server on port 8765, which
 * serves a version answer and an APK that aapt builds once per run. The server writes each body in
 * two halves and can hold an APK between the halves until the test counts a latch down, so the
 * progress dialog can be read mid-download. Two tests work through the settings screen, and one
 * calls AppUpdateManager.checkForUpdate directly. The app's install receiver is unregistered
 * before each test, so a test can feed it the installer status itself.
 */
package eu.dorretix.imgroupkiosklauncher

import android.app.Application
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Issue 9: the update check and install against a local update server on the app's fixed URL. */
@RunWith(AndroidJUnit4::class)
class AppUpdateTest {
    /**
     * This rule launches no activity of its own; each test starts the app with
     * KioskTestSupport.launch and drives it through this rule.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context get() = KioskTestSupport.context
    private val app get() = context as Application
    /**
     * Maps a request path to its body. Server threads read it while the test thread writes, so it
     * must be a concurrent map.
     */
    private val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * Server threads read this latch, so it is volatile. While it is null, no response pauses
     * between its halves.
     */
    @Volatile
    private var apkGate: CountDownLatch? = null
    private var server: HttpServer? = null

    @Before
    fun startServerAndHoldBackInstallReceiver() {
        // Removes every registered AppUpdateInstallReceiver, so a status broadcast sent after
        // commit goes unhandled until sendInstallStatusAfterCommit registers a new one.
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
            .filterIsInstance<AppUpdateInstallReceiver>().forEach(app::unregisterReceiver)
        server = KioskTestSupport.serverOn8765().apply {
            // A cached pool keeps a held APK response from blocking other requests, such as a
            // later version.json fetch.
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange ->
                val body = files[exchange.requestURI.path]
                // For an unknown path, a length of -1 tells HttpServer to send a 404 with no body.
                // A known file gets 200 and its exact size.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                exchange.responseBody.use { out ->
                    if (body == null) return@use
                    // The split for a 1001-byte body is 500 bytes, then 501.
                    val half = body.size / 2
                    out.write(body, 0, half)
                    out.flush()
                    // The test holds the second half back to see the progress dialog mid-download.
                    if (exchange.requestURI.path.endsWith(".apk")) apkGate?.await(10, TimeUnit.SECONDS)
                    // Sends the rest once the gate opens or the ten-second wait runs out.
                    out.write(body, half, body.size - half)
                }
            }
            start()
        }
    }

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /**
     * Serves a version answer for the given code with a fixed name and download URL, and adds the
     * checksum only when one is passed. The served APK always has version code 2.
     */
    private fun serveVersion(code: Int, sha256: String? = null) {
        files["/version.json"] = ("{\"version_code\":$code,\"version_name\":\"1.1\"," +
            "\"download_url\":\"http://127.0.0.1:8765/app-update.apk\"" +
            (sha256?.let { ",\"sha256\":\"$it\"" } ?: "") + "}").toByteArray()
        files["/app-update.apk"] = apk
    }

    /**
     * Waits up to 15 seconds and fails the test if the text never appears.
     */
    private fun ComposeTestRule.waitForText(text: String) {
        waitUntil(15_000) { onAllNodesWithTextCount(text) > 0 }
    }

    private fun ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size

    /**
     * performScrollTo is needed because the button may sit below the visible part of the settings
     * list.
     */
    private fun checkForUpdateInSettings() {
        rule.onNodeWithText(context.getString(R.string.settings_check_update_button)).performScrollTo().performClick()
    }

    /**
     * Robolectric's session commit at once sends the status intent without EXTRA_STATUS (read as a
     * failure), so the manifest receiver is held back and the test sends the installer's status
     * through the app's own PendingIntent for the committed session.
     */
    private fun sendInstallStatusAfterCommit(status: Int) {
        // The installing stage shows only after the download returns STARTED, so the session has
        // been committed by then.
        rule.waitForText(context.getString(R.string.update_progress_installing))
        // Loops until the app has sent a broadcast with the install-status action.
        rule.waitUntil(15_000) {
            KioskTestSupport.idleFor(10)
            shadowOf(app).broadcastIntents.any { it.action == AppUpdateInstallReceiver.ACTION_UPDATE_INSTALL_STATUS }
        }
        // single() fails unless exactly one installer session exists.
        val sessionId = context.packageManager.packageInstaller.allSessions.single().sessionId
        // Registered only now, so the status sent below is the first one it handles.
        app.registerReceiver(
            AppUpdateInstallReceiver(),
            IntentFilter(AppUpdateInstallReceiver.ACTION_UPDATE_INSTALL_STATUS),
            Context.RECEIVER_NOT_EXPORTED
        )
        // FLAG_NO_CREATE finds the app's own PendingIntent, matched on the session id and this
        // action, and !! fails if the app made none. FLAG_MUTABLE lets the fill-in intent add
        // EXTRA_STATUS.
        PendingIntent.getBroadcast(
            context,
            sessionId,
            Intent(context, AppUpdateInstallReceiver::class.java).setAction(AppUpdateInstallReceiver.ACTION_UPDATE_INSTALL_STATUS),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
        )!!.send(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status))
    }

    @Test
    fun updateIsOfferedDownloadedAndInstalledThroughSettings() {
        // The checksum is the lowercase hex SHA-256 of the served APK, so it matches.
        serveVersion(2, sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        // The gate is set before the install starts, so only the first half of the APK arrives.
        val gate = CountDownLatch(1).also { apkGate = it }
        // The app is made device owner here, unlike the unknown-sources case in the next test.
        shadowOf(context.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(context, KioskDeviceAdminReceiver::class.java))
        KioskTestSupport.seedSettings()
        KioskTestSupport.launch().use {
            checkForUpdateInSettings()
            // The message shows installed version 1, offered version 2 and the name 1.1.
            rule.waitForText(context.getString(R.string.update_available_message, 1L, 2L, "1.1"))
            rule.onNodeWithText(context.getString(R.string.update_install_button)).performClick()
            // Percent after the first half: for a 1001-byte APK, 500 × 100 / 1001 = 49.
            rule.waitForText(context.getString(R.string.update_progress_downloading_percent, apk.size / 2 * 100 / apk.size))
            // Releases the second half so the download can finish.
            gate.countDown()
            sendInstallStatusAfterCommit(PackageInstaller.STATUS_SUCCESS)
            // Success shows as the progress dialog closing without an install error.
            rule.waitUntil(5_000) { rule.onAllNodesWithTextCount(context.getString(R.string.update_progress_title)) == 0 }
            assertEquals(0, rule.onAllNodesWithTextCount(context.getString(R.string.update_install_error_title)))
        }
    }

    @Test
    fun installFailuresShowTheInstallErrorAndMissingPermissionOpensUnknownSources() {
        val installError = context.getString(R.string.update_install_error_title)
        KioskTestSupport.seedSettings()
        KioskTestSupport.launch().use {
            fun offerAndInstall() {
                checkForUpdateInSettings()
                rule.waitForText(context.getString(R.string.update_install_button))
                rule.onNodeWithText(context.getString(R.string.update_install_button)).performClick()
            }
            fun closeInstallError() {
                rule.waitForText(installError)
                rule.onNodeWithText(context.getString(R.string.update_close_button)).performClick()
                rule.waitUntil(5_000) { rule.onAllNodesWithTextCount(installError) == 0 }
            }

            // Not device owner and no install permission: the unknown-sources screen opens.
            serveVersion(2)
            offerAndInstall()
            // nextStartedActivity takes one started activity from the queue on each poll, until
            // the settings screen shows up.
            rule.waitUntil(15_000) {
                shadowOf(app).nextStartedActivity
                    ?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
            }

            // With the permission granted, the later attempts get past the permission step to the
            // download and its checks.
            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            // A wrong checksum, then an archive whose version code is not the offered one.
            serveVersion(2, sha256 = "0".repeat(64))
            offerAndInstall()
            closeInstallError()
            // An offer of 3 against an APK whose version code is 2 must end in the install error.
            serveVersion(3)
            offerAndInstall()
            closeInstallError()

            // The installer reports failure for a committed session.
            serveVersion(2)
            // The checksum is omitted here, so this case gets past download to a committed
            // session.
            offerAndInstall()
            sendInstallStatusAfterCommit(PackageInstaller.STATUS_FAILURE)
            closeInstallError()
        }
    }

    @Test
    fun checkForUpdateReadsTheServersAnswer() = runBlocking {
        val manager = AppUpdateManager(context)
        // The URL has spaces around it, and the expected download URL has them trimmed.
        val url = " http://127.0.0.1:8765/version.json "
        // An uppercase checksum is expected back in lowercase.
        val sha = "AB".repeat(32)
        files["/version.json"] = ("{\"version_code\":5,\"version_name\":\"2.0\",\"download_url\":\" http://127.0.0.1:8765/a.apk \"," +
            "\"size\":1234,\"sha256\":\"$sha\"}").toByteArray()
        assertEquals(
            AppUpdateManager.CheckResult.UpdateAvailable(
                AppUpdateManager.UpdateInfo(1, 5, "2.0", "http://127.0.0.1:8765/a.apk", 1234, sha.lowercase())
            ),
            manager.checkForUpdate(url)
        )
        // A zero size and a malformed checksum are dropped, not refused.
        files["/version.json"] = "{\"version_code\":5,\"download_url\":\"http://h/a.apk\",\"size\":0,\"sha256\":\"xyz\"}".toByteArray()
        assertEquals(
            AppUpdateManager.CheckResult.UpdateAvailable(AppUpdateManager.UpdateInfo(1, 5, "", "http://h/a.apk")),
            manager.checkForUpdate(url)
        )
        // An offered version equal to the installed one is no update.
        files["/version.json"] = "{\"version_code\":1,\"download_url\":\"http://h/a.apk\"}".toByteArray()
        assertEquals(AppUpdateManager.CheckResult.NoUpdate, manager.checkForUpdate(url))
        // Non-JSON, a missing version_code and a non-HTTP download URL each fail. The message
        // argument names the failing case.
        for (failing in listOf("not json", "{\"version_name\":\"2.0\"}", "{\"version_code\":5,\"download_url\":\"ftp://h/a.apk\"}")) {
            files["/version.json"] = failing.toByteArray()
            assertEquals(failing, AppUpdateManager.CheckResult.Failure, manager.checkForUpdate(url))
        }
        // A 404 and a file: URL both count as failures.
        assertEquals(AppUpdateManager.CheckResult.Failure, manager.checkForUpdate("http://127.0.0.1:8765/missing.json"))
        assertEquals(AppUpdateManager.CheckResult.Failure, manager.checkForUpdate("file:///version.json"))
        // Once the server is stopped, the connection itself fails.
        server!!.stop(0)
        assertEquals(AppUpdateManager.CheckResult.Failure, manager.checkForUpdate(url))
    }

    /**
     * The APK is built once per test JVM. This needs aapt on the PATH and framework-res at the
     * given path. The assertion shows aapt's output when the build fails.
     */
    companion object {
        /** This package with versionCode 2 and no code, built by aapt from the update server's stand-in manifest. */
        val apk: ByteArray by lazy {
            val out = File.createTempFile("app-update", ".apk").apply { deleteOnExit() }
            val process = ProcessBuilder(
                "aapt", "package", "-f", "-M", "stubs/update-server/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path
            ).redirectErrorStream(true).start()
            // Output is read before waitFor, so a full pipe cannot stall aapt. The wait is capped
            // at 60 seconds.
            val log = process.inputStream.bufferedReader().readText()
            assertTrue(log, process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0)
            out.readBytes()
        }
    }
}
