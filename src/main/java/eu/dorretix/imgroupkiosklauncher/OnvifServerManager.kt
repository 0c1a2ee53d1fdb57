/*
 * Starts, replaces and stops one ONVIF device server with its optional camera stream, based on
 * camera and screen settings. updateConfiguration normalizes the inputs and returns early when
 * they are unchanged. Otherwise it tears down the old server, starts a camera stream if one is
 * requested, then starts a new server, returning false if either start fails. Both public methods
 * are synchronized on the instance, so the server, the stream and the stored configuration change
 * together.
 */
package eu.dorretix.imgroupkiosklauncher

import android.content.Context

class OnvifServerManager(context: Context) {

    /**
     * Only the application context is kept and passed to the stream and server built later.
     */
    private val applicationContext = context.applicationContext
    private var server: OnvifDeviceServer? = null

    // Camera stream feeding the running server; stopped together with it.
    private var cameraStreamManager: CameraStreamManager? = null

    /**
     * Starts with everything disabled and default credentials, the same value stop() restores.
     */
    private var currentConfiguration = OnvifServerConfiguration(
        cameraEnabled = false,
        cameraCredentials = StreamCredentials(),
        screenEnabled = false,
        screenCredentials = StreamCredentials()
    )

    @Synchronized
    fun updateConfiguration(
        cameraEnabled: Boolean,
        cameraUsername: String,
        cameraPassword: String,
        screenEnabled: Boolean,
        screenUsername: String,
        screenPassword: String,
        screenSource: H264StreamSource?
    ): Boolean {
        // Usernames are trimmed but passwords are kept as given, so "admin " and "admin" compare
        // equal while whitespace in a password still counts.
        val normalizedConfiguration = OnvifServerConfiguration(
            cameraEnabled = cameraEnabled,
            cameraCredentials = StreamCredentials(
                username = cameraUsername.trim(),
                password = cameraPassword
            ),
            // A shared-screen ONVIF device exists only while the launcher is sharing the screen.
            screenEnabled = screenEnabled && screenSource != null,
            screenCredentials = StreamCredentials(
                username = screenUsername.trim(),
                password = screenPassword
            )
        )

        // Returns early only when settings are unchanged and either nothing is requested or the
        // server still reports running. A server that has stopped with unchanged settings falls
        // through and is rebuilt.
        if (normalizedConfiguration == currentConfiguration &&
            (!cameraEnabled && !screenEnabled ||
                server?.isRunning() == true)
        ) {
            return true
        }

        stopServer()
        // The configuration is stored before the starts below, so a failed start still records it.
        // A later identical call finds no running server and tries again.
        currentConfiguration = normalizedConfiguration

        // Nothing to advertise over ONVIF if neither the camera nor the screen is requested.
        if (!cameraEnabled && !screenEnabled) {
            return true
        }

        var candidateManager: CameraStreamManager? = null
        if (cameraEnabled) {
            // If the camera stream fails to start, it is stopped and false is returned with no
            // server running.
            candidateManager = CameraStreamManager(applicationContext).also { manager ->
                if (!manager.start()) {
                    manager.stop()
                    return false
                }
            }
        }

        val candidateServer = OnvifDeviceServer(
            context = applicationContext,
            configuration = normalizedConfiguration,
            cameraSource = candidateManager,
            screenSource = screenSource
        )

        // On failure both candidates are stopped, so neither a half-started server nor its camera
        // stream is left behind.
        if (!candidateServer.start()) {
            candidateServer.stop()
            candidateManager?.stop()
            return false
        }

        // The fields are set only after a successful start, so they never point at a failed
        // server.
        server = candidateServer
        cameraStreamManager = candidateManager
        return true
    }

    @Synchronized
    fun stop() {
        stopServer()
        currentConfiguration = OnvifServerConfiguration(
            cameraEnabled = false,
            cameraCredentials = StreamCredentials(),
            screenEnabled = false,
            screenCredentials = StreamCredentials()
        )
    }

    /**
     * Stops the server before the camera stream that feeds it, and clears both fields.
     */
    private fun stopServer() {
        server?.stop()
        server = null
        cameraStreamManager?.stop()
        cameraStreamManager = null
    }
}
