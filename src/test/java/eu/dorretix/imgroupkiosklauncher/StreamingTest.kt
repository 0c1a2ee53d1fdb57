/*
 * Tests camera streaming over local sockets: settings that start the streaming service, RTSP over
 * TCP with Basic and Digest authorization, and the ONVIF GetStreamUri answer. The first test
 * launches the app with the camera stream seeded and builds the service from the intent the app
 * started. It expects RTSP to challenge and then answer 503 while the encoder has no codec config,
 * and it checks the ONVIF URI. It then runs OnvifDeviceServer directly with TestSource through
 * DESCRIBE, SETUP and PLAY and reads one RTP packet. The second test walks RtspServer's
 * authorization outcomes, using a configuration the lambda reads on each request. RtspClient
 * numbers requests with CSeq, and basic and digest build the Authorization headers it sends.
 */
package eu.dorretix.imgroupkiosklauncher

import android.Manifest
import android.app.Application
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.media.MediaCodec
import android.view.Surface
import android.util.Base64
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.Closeable
import java.io.DataInputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec

/** Issue 11: the camera stream from the security settings to an RTSP and an ONVIF client on this machine. */
@RunWith(AndroidJUnit4::class)
class StreamingTest {
    /**
     * A getter, so each use reads the shared test context.
     */
    private val context get() = KioskTestSupport.context

    /** A stand-in encoder the test feeds, where Robolectric's MediaCodec gives no frames. */
    private class TestSource : H264StreamSource {
        override val width = 640
        override val height = 480
        override val frameRate = 25
        override val bitrate = 1_000_000
        @Volatile
        var config: H264CodecConfig? = null
        /**
         * Server threads add and remove listeners while the test thread iterates them to push
         * frames, so a copy-on-write list avoids concurrent modification.
         */
        val listeners = CopyOnWriteArrayList<(H264Frame) -> Unit>()
        override fun codecConfig() = config
        override fun addListener(listener: (H264Frame) -> Unit) { listeners += listener }
        override fun removeListener(listener: (H264Frame) -> Unit) { listeners -= listener }
        override fun requestKeyFrame() {}
    }

    private class Response(val status: String, val headers: List<String>, val body: String) {
        /**
         * Returns every value of the header, matched case-insensitively, with text after the first
         * colon trimmed, or an empty list when absent: "Content-Length: 12" gives ["12"].
         */
        fun header(name: String) = headers.filter { it.startsWith("$name:", ignoreCase = true) }.map { it.substringAfter(":").trim() }
    }

    /**
     * Each instance is one TCP connection; nonces from a challenge are checked against the
     * connection they came from, as rtspAuthorizationBranches shows.
     */
    private class RtspClient : Closeable {
        /**
         * Connect and read both time out after 5,000 ms, so a silent server fails the test instead
         * of hanging it.
         */
        private val socket = Socket().apply {
            connect(InetSocketAddress("127.0.0.1", RtspServer.DEFAULT_PORT), 5_000)
            soTimeout = 5_000
        }
        /**
         * One buffered stream serves both line reads and readFully, so no bytes are lost between
         * the headers, the body and interleaved packets.
         */
        private val input = DataInputStream(socket.getInputStream().buffered())
        private var cSeq = 0

        fun request(method: String, uri: String, vararg headers: String): Response {
            val text = "$method $uri RTSP/1.0\r\nCSeq: ${++cSeq}\r\n" + headers.joinToString("") { "$it\r\n" } + "\r\n"
            socket.getOutputStream().apply { write(text.toByteArray()); flush() }
            val status = readLine()
            // Header lines are read until the empty line that ends them.
            val responseHeaders = generateSequence { readLine().takeIf { it.isNotEmpty() } }.toList()
            // Content-Length must appear exactly once, even for an empty body, or single() throws;
            // the body is then read to exactly that size.
            val body = ByteArray(Response("", responseHeaders, "").header("Content-Length").single().toInt())
            input.readFully(body)
            // The server must echo this request's CSeq, which rises by one per request on this
            // connection.
            assertEquals("CSeq: $cSeq", responseHeaders.first { it.startsWith("CSeq") })
            // Strips the protocol word: "RTSP/1.0 200 OK" becomes "200 OK".
            return Response(status.substringAfter(" "), responseHeaders, String(body))
        }

        /** One interleaved RTP packet: channel and packet. */
        fun readInterleaved(): Pair<Int, ByteArray> {
            // Each interleaved frame is a marker byte, a one-byte channel and a two-byte
            // big-endian length, followed by that many packet bytes.
            assertEquals(0x24, input.readUnsignedByte())
            val channel = input.readUnsignedByte()
            return channel to ByteArray(input.readUnsignedShort()).also(input::readFully)
        }

        /**
         * Reads byte by byte up to LF and drops a trailing CR; each byte becomes one char, so only
         * single-byte text reads correctly.
         */
        private fun readLine() = generateSequence { input.readByte().toInt().toChar().takeIf { it != '\n' } }
            .joinToString("").trimEnd('\r')

        override fun close() = socket.close()
    }

    /**
     * Lowercase hex MD5, as Digest authorization compares it.
     */
    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Basic credentials are "user:password" in Base64 without line breaks.
     */
    private fun basic(user: String, password: String) =
        "Authorization: Basic " + Base64.encodeToString("$user:$password".toByteArray(), Base64.NO_WRAP)

    /**
     * The nonce is taken from the first WWW-Authenticate value, which the first test shows is the
     * Digest one. HA1 hashes user, realm and password; HA2 hashes method and URI. With qop, the
     * response hashes HA1, nonce, the fixed nc 00000001, cnonce abcd, "auth" and HA2; without qop,
     * only HA1, nonce and HA2.
     */
    private fun digest(challenge: Response, method: String, uri: String, user: String, password: String, qop: Boolean = true): String {
        val nonce = Regex("nonce=\"([^\"]+)\"").find(challenge.header("WWW-Authenticate").first())!!.groupValues[1]
        val ha1 = md5("$user:Acme Station:$password")
        val ha2 = md5("$method:$uri")
        val response = if (qop) md5("$ha1:$nonce:00000001:abcd:auth:$ha2") else md5("$ha1:$nonce:$ha2")
        return "Authorization: Digest username=\"$user\", realm=\"Acme Station\", nonce=\"$nonce\", uri=\"$uri\", " +
            (if (qop) "qop=auth, nc=00000001, cnonce=\"abcd\", " else "") + "response=\"$response\""
    }

    /**
     * Posts a minimal envelope to the media service path. From 400 up the body comes from the
     * error stream, since inputStream throws for error codes.
     */
    private fun onvif(action: String): Pair<Int, String> {
        val connection = URL("http://127.0.0.1:${OnvifDeviceServer.ONVIF_PORT}${OnvifDeviceServer.MEDIA_SERVICE_PATH}")
            .openConnection() as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        connection.doOutput = true
        connection.outputStream.use {
            it.write("<s:Envelope><s:Body>$action</s:Body></s:Envelope>".toByteArray())
        }
        val code = connection.responseCode
        // The status code is read before the body, so the right stream can be chosen.
        return code to ((if (code < 400) connection.inputStream else connection.errorStream).use { String(it.readBytes()) })
    }

    /**
     * Only the first stream is on, with the given credentials; the second is off, with default
     * credentials.
     */
    private fun cameraConfiguration(user: String, password: String) =
        OnvifServerConfiguration(true, StreamCredentials(user, password), false, StreamCredentials())

    @Test
    @Config(shadows = [EncoderInputSurfaceShadow::class])
    fun cameraStreamReachesRtspAndOnvifClients() {
        val app = context as Application
        // Camera permission and a camera with id "0" let the service open a camera under
        // Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(context.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        KioskTestSupport.seedSettings {
            setOnvifCameraStreamEnabled(true)
            setOnvifCameraCredentials("viewer", "secret")
        }
        val camera = "rtsp://127.0.0.1:8554/camera"
        KioskTestSupport.launch().use {
            // The security setting starts the service, which opens the camera and runs in the foreground.
            val service = Robolectric.buildService(OnvifStreamingService::class.java, shadowOf(app).nextStartedService).create()
            try {
                service.startCommand(0, 1)
                // The service is still running and posted a foreground notification after its
                // start command.
                assertFalse(shadowOf(service.get()).isStoppedBySelf)
                assertNotNull(shadowOf(service.get()).lastForegroundNotification)
                RtspClient().use { client ->
                    assertEquals("200 OK", client.request("OPTIONS", camera).status)
                    val challenge = client.request("DESCRIBE", camera)
                    assertEquals("401 Unauthorized", challenge.status)
                    // The challenge offers Digest first, then Basic.
                    assertEquals(listOf("Digest", "Basic"), challenge.header("WWW-Authenticate").map { it.substringBefore(" ") })
                    // Robolectric's encoder gives no SPS/PPS (nor frames): the stream is not ready yet.
                    val describe = client.request("DESCRIBE", camera, digest(challenge, "DESCRIBE", camera, "viewer", "secret"))
                    assertEquals("503 Service Unavailable", describe.status)
                }
                val (code, answer) = onvif("<trt:GetStreamUri><trt:ProfileToken>camera</trt:ProfileToken></trt:GetStreamUri>")
                assertEquals(200, code)
                assertTrue(answer, answer.contains("<tt:Uri>$camera</tt:Uri>"))

                // Both streams off: the screen stops the service.
                KioskTestSupport.seedSettings()
                // Half a second on the main looper lets the screen see the changed settings and
                // stop the service.
                KioskTestSupport.idleFor(500)
                assertEquals(OnvifStreamingService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
            } finally {
                // The service is destroyed even on failure, so the port is released before the
                // next server starts.
                service.destroy()
            }
        }

        // The rest of a session, with frames from a test encoder as the camera's would come.
        val source = TestSource()
        val server = OnvifDeviceServer(context, cameraConfiguration("viewer", "secret"), source, null)
        assertTrue(server.start())
        try {
            RtspClient().use { client ->
                val auth = basic("viewer", "secret")
                // Without a codec config the stream answers 503 even to valid credentials.
                assertEquals("503 Service Unavailable", client.request("DESCRIBE", camera, auth).status)
                val sps = byteArrayOf(0x67, 0x42, 0xC0.toByte(), 0x1F, 0x11)
                val pps = byteArrayOf(0x68, 0x22, 0x33)
                // Once the source reports a codec config, the next DESCRIBE returns an SDP.
                source.config = H264CodecConfig(sps, pps, "42C01F")
                val sdp = client.request("DESCRIBE", camera, auth).body
                assertTrue(sdp, sdp.contains("a=rtpmap:96 H264/90000"))
                // The SDP carries the config's profile string and the Base64 of SPS and PPS,
                // joined by a comma.
                assertTrue(sdp, sdp.contains("profile-level-id=42C01F;sprop-parameter-sets=" +
                    Base64.encodeToString(sps, Base64.NO_WRAP) + "," + Base64.encodeToString(pps, Base64.NO_WRAP)))
                // Interleaved channels 2-3 are requested, and the server must echo the same
                // transport.
                val setup = client.request("SETUP", "$camera/trackID=0", auth, "Transport: RTP/AVP/TCP;unicast;interleaved=2-3")
                assertEquals(listOf("RTP/AVP/TCP;unicast;interleaved=2-3"), setup.header("Transport"))
                // PLAY must send back the session id that SETUP returned.
                assertEquals("200 OK", client.request("PLAY", camera, auth, "Session: " + setup.header("Session").single()).status)
                val slice = byteArrayOf(0x65, 1, 2, 3)
                // The listener may be registered on a server thread after the reply, so this polls
                // up to 500 times 10 ms, 5 seconds.
                repeat(500) { if (source.listeners.isEmpty()) Thread.sleep(10) }
                source.listeners.forEach { it(H264Frame(byteArrayOf(0, 0, 0, 1) + slice, 0, true)) }
                // Channel 2 is the first channel requested in SETUP.
                val (channel, packet) = client.readInterleaved()
                assertEquals(2, channel)
                // The second RTP header byte has the marker bit set and payload type 96, as
                // announced in the SDP.
                assertEquals(0x80 or 96, packet[1].toInt() and 0xff)
                // After the 12-byte RTP header comes the slice without its 0,0,0,1 prefix, so this
                // small frame travels as one packet.
                assertArrayEquals(slice, packet.copyOfRange(12, packet.size))
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun rtspAuthorizationBranches() {
        // A codec config is set from the start, so authorized DESCRIBE requests get 200 rather
        // than 503.
        val source = TestSource().apply { config = H264CodecConfig(byteArrayOf(0x67), byteArrayOf(0x68), "42E01F") }
        val camera = "rtsp://127.0.0.1:8554/camera"
        // The lambda reads this variable on each request, so reassigning it changes the server's
        // rules without a restart.
        var configuration = cameraConfiguration("viewer", "secret")
        val server = RtspServer(configurationProvider = { configuration }, cameraSource = source)
        assertTrue(server.start())
        try {
            // This challenge comes from a connection that is closed at once; its nonce then serves
            // as a nonce from another connection.
            val staleChallenge = RtspClient().use { it.request("DESCRIBE", camera) }
            RtspClient().use { client ->
                fun describe(vararg headers: String) = client.request("DESCRIBE", camera, *headers).status
                // OPTIONS is never challenged; a stream that is off is not found, without a challenge.
                assertEquals("200 OK", client.request("OPTIONS", camera).status)
                assertEquals("404 Not Found", client.request("DESCRIBE", "rtsp://127.0.0.1:8554/screen").status)
                val challenge = client.request("DESCRIBE", camera)
                val ok = "200 OK"
                val denied = "401 Unauthorized"
                assertEquals(ok, describe(basic("viewer", "secret")))
                assertEquals(ok, describe(digest(challenge, "DESCRIBE", camera, "viewer", "secret")))
                assertEquals(ok, describe(digest(challenge, "DESCRIBE", camera, "viewer", "secret", qop = false)))
                assertEquals(denied, describe(basic("viewer", "wrong")))
                assertEquals(denied, describe(basic("other", "secret")))
                // Base64 of a username without a colon and password is refused.
                assertEquals(denied, describe("Authorization: Basic " + Base64.encodeToString("viewer".toByteArray(), Base64.NO_WRAP)))
                assertEquals(denied, describe(digest(challenge, "DESCRIBE", camera, "viewer", "wrong")))
                // A nonce from another connection, a digest for another method or stream, qop without nc/cnonce.
                assertEquals(denied, describe(digest(staleChallenge, "DESCRIBE", camera, "viewer", "secret")))
                assertEquals(denied, describe(digest(challenge, "SETUP", camera, "viewer", "secret")))
                assertEquals(denied, describe(digest(challenge, "DESCRIBE", "rtsp://127.0.0.1:8554/screen", "viewer", "secret")))
                // Keeps qop=auth but drops nc and cnonce.
                assertEquals(denied, describe(digest(challenge, "DESCRIBE", camera, "viewer", "secret").replace(Regex("nc=\\S+, cnonce=\"abcd\", "), "")))
                // An unknown scheme is refused.
                assertEquals(denied, describe("Authorization: Bearer x"))
                // Without both a username and a password the stream is open.
                configuration = cameraConfiguration("viewer", "")
                assertEquals(ok, describe())
            }
        } finally {
            server.stop()
        }
    }
}

/** Robolectric's MediaCodec has no input surface; the camera needs one to draw into (it stays without frames). */
@Implements(MediaCodec::class)
class EncoderInputSurfaceShadow : ShadowMediaCodec() {
    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
}
