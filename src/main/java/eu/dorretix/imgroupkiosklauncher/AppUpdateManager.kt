/*
 * Checks a remote JSON manifest for a newer build of this same app and, when asked, downloads that
 * APK, verifies it and hands it to PackageInstaller. checkForUpdate fetches the manifest through
 * downloadText and compares its version_code with the installed one from currentVersionCode,
 * yielding an UpdateInfo. downloadAndInstallUpdate takes that UpdateInfo, streams the APK into a
 * cache temp file while hashing it, then checks the checksum, package name, version code and
 * debuggable flag before writing the file into an install session. The session is committed with a
 * broadcast PendingIntent addressed to AppUpdateInstallReceiver, so STARTED means only that the
 * commit was issued.
 */
package eu.dorretix.imgroupkiosklauncher

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Keeps no mutable state between calls; the only link between the two public functions is the
 * UpdateInfo that checkForUpdate produces and downloadAndInstallUpdate consumes.
 */
internal class AppUpdateManager(
    private val context: Context
) {

    data class UpdateInfo(
        val currentVersionCode: Long,
        val availableVersionCode: Long,
        val availableVersionName: String,
        val apkDownloadUrl: String,
        val expectedSizeBytes: Long? = null,
        val expectedSha256Hex: String? = null
    )

    /**
     * Failure covers a bad URL, a network error, a non-2xx status, unparsable JSON, a missing
     * version_code and a bad download_url alike; callers cannot tell these apart.
     */
    sealed interface CheckResult {
        data object NoUpdate : CheckResult
        data class UpdateAvailable(val updateInfo: UpdateInfo) : CheckResult
        data object Failure : CheckResult
    }

    /**
     * DOWNLOAD_FAILED also covers a checksum mismatch; INSTALL_START_FAILED covers an unparsable
     * archive, a foreign package name or a version code that differs from the manifest.
     */
    enum class InstallStartResult {
        STARTED,
        INSTALL_PERMISSION_REQUIRED,
        DEBUG_BUILD_REJECTED,
        DOWNLOAD_FAILED,
        INSTALL_START_FAILED
    }

    enum class InstallProgressStage {
        DOWNLOADING,
        PREPARING,
        INSTALLING
    }

    // Stages are reported in order: DOWNLOADING while the APK is fetched, PREPARING after the download is verified,
    // INSTALLING right before the installer session is committed. percent is null when the total size is unknown.
    data class InstallProgress(
        val stage: InstallProgressStage,
        val percent: Int? = null
    )

    suspend fun checkForUpdate(versionCheckUrl: String): CheckResult = withContext(Dispatchers.IO) {
        val safeUrl = versionCheckUrl.trim()
        if (!isHttpUrl(safeUrl)) {
            return@withContext CheckResult.Failure
        }

        val responseBody = downloadText(safeUrl)
            ?: return@withContext CheckResult.Failure

        try {
            val json = JSONObject(responseBody)
            // optLong returns the Long.MIN_VALUE default when the key is absent or not numeric, so
            // that value marks a missing version code.
            val availableVersionCode = json.optLong("version_code", Long.MIN_VALUE)
            if (availableVersionCode == Long.MIN_VALUE) {
                return@withContext CheckResult.Failure
            }

            val currentVersionCode = currentVersionCode
            // With 12 installed, a manifest version of 12 or 11 gives NoUpdate, so downgrades are
            // never offered; 13 continues.
            if (availableVersionCode <= currentVersionCode) {
                return@withContext CheckResult.NoUpdate
            }

            // optString returns an empty string for an absent key, which then fails isHttpUrl and
            // yields Failure.
            val downloadUrl = json.optString("download_url").trim()
            if (!isHttpUrl(downloadUrl)) {
                return@withContext CheckResult.Failure
            }

            CheckResult.UpdateAvailable(
                updateInfo = UpdateInfo(
                    currentVersionCode = currentVersionCode,
                    availableVersionCode = availableVersionCode,
                    availableVersionName = json.optString("version_name"),
                    apkDownloadUrl = downloadUrl,
                    // A zero or absent size is treated as unknown.
                    expectedSizeBytes = json.optLong("size", 0L).takeIf { it > 0L },
                    // Only keep a well-formed lowercase SHA-256 hex digest.
                    expectedSha256Hex = json.optString("sha256")
                        .trim()
                        .lowercase()
                        .takeIf { it.matches(Regex("^[0-9a-f]{64}$")) }
                )
            )
        } catch (_: Exception) {
            // Also catches exceptions from reading the installed package info through
            // currentVersionCode.
            CheckResult.Failure
        }
    }

    suspend fun downloadAndInstallUpdate(
        updateInfo: UpdateInfo,
        onProgress: (InstallProgress) -> Unit = {}
    ): InstallStartResult = withContext(Dispatchers.IO) {
        // A device owner may install without the user's grant; otherwise the app must already be
        // allowed to request package installs.
        val canInstallAsDeviceOwner = isDeviceOwner
        if (
            !canInstallAsDeviceOwner &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            return@withContext InstallStartResult.INSTALL_PERMISSION_REQUIRED
        }

        // Each callback runs on the main thread, and the download loop suspends until the callback
        // returns.
        suspend fun reportProgress(progress: InstallProgress) {
            withContext(Dispatchers.Main.immediate) {
                onProgress(progress)
            }
        }

        // This is created before the try block, so an exception here leaves the function instead
        // of becoming an InstallStartResult.
        val tempFile = File.createTempFile("im_update_", ".apk", context.cacheDir)
        var connection: HttpURLConnection? = null
        var sessionId: Int? = null
        // Decides which failure the catch block reports: DOWNLOAD_FAILED before the stream is
        // fully written, INSTALL_START_FAILED after.
        var downloadFinished = false

        try {
            connection = (URL(updateInfo.apkDownloadUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 60_000
                instanceFollowRedirects = true
                useCaches = false
            }

            if (connection.responseCode !in 200..299) {
                return@withContext InstallStartResult.DOWNLOAD_FAILED
            }

            // Prefer the Content-Length header and fall back to the manifest size; percent stays null when neither is known.
            val totalBytes = connection.contentLengthLong
                .takeIf { it > 0L }
                ?: updateInfo.expectedSizeBytes
            val digest = MessageDigest.getInstance("SHA-256")
            // Reports 0 when a total is known and null otherwise, so the UI can pick a determinate
            // or indeterminate display.
            reportProgress(InstallProgress(InstallProgressStage.DOWNLOADING, totalBytes?.let { 0 }))
            var downloadedBytes = 0L
            // Starting at -1 means the first chunk always reports, even if it still rounds down to
            // 0.
            var lastReportedPercent = -1

            FileOutputStream(tempFile).use { output ->
                connection.getInputStream().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val bytesRead = input.read(buffer)
                        if (bytesRead <= 0) break
                        output.write(buffer, 0, bytesRead)
                        digest.update(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead
                        totalBytes?.let { total ->
                            val percent = ((downloadedBytes * 100L) / total).toInt().coerceIn(0, 100)
                            if (percent != lastReportedPercent) {
                                lastReportedPercent = percent
                                reportProgress(InstallProgress(InstallProgressStage.DOWNLOADING, percent))
                            }
                        }
                    }
                }
            }

            // An explicit checksum mismatch below still returns DOWNLOAD_FAILED, but thrown
            // exceptions from here on map to INSTALL_START_FAILED.
            downloadFinished = true

            // Enforce the optional manifest checksum before building the install session.
            updateInfo.expectedSha256Hex?.let { expectedSha256 ->
                val actualSha256 = digest.digest().joinToString(separator = "") { byte ->
                    byte.toInt().and(0xFF).toString(16).padStart(2, '0')
                }
                if (actualSha256 != expectedSha256) {
                    return@withContext InstallStartResult.DOWNLOAD_FAILED
                }
            }

            reportProgress(InstallProgress(InstallProgressStage.PREPARING))

            // Parses the downloaded file as an APK; null means it is not a readable package.
            val packageInfo = context.packageManager.getPackageArchiveInfo(tempFile.absolutePath, 0)
                ?: return@withContext InstallStartResult.INSTALL_START_FAILED
            // Only updates of this app itself are accepted.
            if (packageInfo.packageName != context.packageName) {
                return@withContext InstallStartResult.INSTALL_START_FAILED
            }
            val packageArchiveVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            // The archive must carry exactly the advertised version, not merely any newer one.
            if (packageArchiveVersionCode != updateInfo.availableVersionCode) {
                return@withContext InstallStartResult.INSTALL_START_FAILED
            }
            // An archive without application info is rejected like a debuggable build.
            val applicationInfo = packageInfo.applicationInfo
            if (applicationInfo == null || applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                return@withContext InstallStartResult.DEBUG_BUILD_REJECTED
            }

            val packageInstaller = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                // Only on Android S and above can the session declare whether user confirmation is
                // needed; a device owner asks for none.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setRequireUserAction(
                        if (canInstallAsDeviceOwner) {
                            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                        } else {
                            PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                        }
                    )
                }
            }

            val id = packageInstaller.createSession(params)
            // Recorded as soon as the session exists so the catch block can abandon it.
            sessionId = id

            // The declared length lets the installer allocate space up front; fsync makes sure the
            // bytes are persisted before commit.
            packageInstaller.openSession(id).use { session ->
                session.openWrite("base.apk", 0L, tempFile.length()).use { out ->
                    tempFile.inputStream().use { input ->
                        input.copyTo(out)
                    }
                    session.fsync(out)
                }

                val statusIntent = Intent(context, AppUpdateInstallReceiver::class.java).apply {
                    action = AppUpdateInstallReceiver.ACTION_UPDATE_INSTALL_STATUS
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT
                // Using the session id as request code keeps one PendingIntent per session, and
                // FLAG_MUTABLE on S and above lets the installer add its status extras to the
                // intent.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    id,
                    statusIntent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flags or PendingIntent.FLAG_MUTABLE
                    } else {
                        flags
                    }
                )

                reportProgress(InstallProgress(InstallProgressStage.INSTALLING))
                // Returns immediately; the outcome of the install arrives later as a broadcast.
                session.commit(pendingIntent.intentSender)
            }

            InstallStartResult.STARTED
        } catch (_: Exception) {
            sessionId?.let { abandonedSessionId ->
                try {
                    context.packageManager.packageInstaller.abandonSession(abandonedSessionId)
                } catch (_: Exception) {
                    // Abandoning the session is best effort.
                }
            }
            // A failed session is abandoned so it does not linger in the installer.
            if (downloadFinished) InstallStartResult.INSTALL_START_FAILED else InstallStartResult.DOWNLOAD_FAILED
        } finally {
            connection?.disconnect()
            // The session holds its own copy written through openWrite, so the temp file is
            // removed on every path, success included.
            tempFile.delete()
        }
    }

    /**
     * Queries DevicePolicyManager on each access rather than caching, so a change of device-owner
     * status is seen on the next call.
     */
    private val isDeviceOwner: Boolean
        get() {
            val devicePolicyManager =
                context.getSystemService(DevicePolicyManager::class.java)
            return devicePolicyManager.isDeviceOwnerApp(context.packageName)
        }

    /**
     * longVersionCode on P and above also includes the major version bits; older releases only
     * offer the int versionCode.
     */
    private val currentVersionCode: Long
        get() = context.packageManager.getPackageInfo(context.packageName, 0).let { packageInfo ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        }

    private fun isHttpUrl(url: String): Boolean {
        return url.startsWith("https://") || url.startsWith("http://")
    }

    /**
     * Returns the whole body as one string, or null on any non-2xx status or exception, so callers
     * handle one failure form.
     */
    private fun downloadText(url: String): String? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = true
                useCaches = false
            }

            if (connection.responseCode !in 200..299) {
                return null
            }

            connection.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }
}
