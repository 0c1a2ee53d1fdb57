/*
 * Serves H.264 video from a camera source and a screen source over RTSP, with RTP packets carried
 * interleaved on the same TCP connection. start binds a ServerSocket and runs a daemon accept
 * loop. Each accepted client gets its own daemon thread, which reads requests and answers OPTIONS,
 * DESCRIBE, SETUP, PLAY, GET_PARAMETER and TEARDOWN. The configuration provider is queried on
 * every lookup, so enabled channels and credentials are read fresh for each request. After PLAY, a
 * frame listener on the source packetizes frames and writes them under the same per-connection
 * lock that guards RTSP replies, so the two kinds of message never interleave mid-write.
 */
package eu.dorretix.imgroupkiosklauncher

import android.util.Base64
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.concurrent.thread

/**
 * Owns one listening socket; the camera and screen sources are optional, and a null source makes
 * its channel unavailable even when the configuration enables it.
 */
class RtspServer(
    private val port: Int = DEFAULT_PORT,
    private val configurationProvider: () -> OnvifServerConfiguration,
    private val cameraSource: H264StreamSource? = null,
    private val screenSource: H264StreamSource? = null,
) {

    /**
     * Read by the accept thread and every client thread and written by start and stop, so it must
     * be visible across threads; clearing it ends both loops at their next check.
     */
    @Volatile
    private var running = false
    private var serverSocket: ServerSocket? = null

    /**
     * Calling it while already running does nothing and reports success. A bind failure is
     * reported as false rather than thrown.
     */
    fun start(): Boolean {
        if (running) {
            return true
        }
        return try {
            val socket = ServerSocket(port).apply {
                reuseAddress = true
            }
            serverSocket = socket
            running = true
            // A daemon thread so the accept loop never keeps the process alive on its own.
            thread(name = "acme-onvif-rtsp-accept", isDaemon = true) {
                acceptLoop(socket)
            }
            true
        } catch (_: Exception) {
            // Resets running and serverSocket so a later start can try again from a clean state.
            stop()
            false
        }
    }

    /**
     * Clearing running before closing makes the accept thread's SocketException look intentional.
     * Open client connections are not closed here; each leaves its loop only after its next
     * readLine returns or times out.
     */
    fun stop() {
        running = false
        try {
            serverSocket?.close()
        } catch (_: Exception) {
            // Errors while closing are ignored.
        }
        serverSocket = null
    }

    private fun acceptLoop(socket: ServerSocket) {
        // Each accepted socket is handed to a new thread, so a slow client never blocks accept.
        while (running) {
            try {
                val client = socket.accept()
                thread(name = "acme-onvif-rtsp-client", isDaemon = true) {
                    handleClient(client)
                }
            } catch (_: SocketException) {
                // A SocketException while still running means the listener failed on its own;
                // stopping ends the loop instead of spinning on a dead socket.
                if (running) {
                    stop()
                }
            } catch (_: Exception) {
                // Other accept failures are ignored and the loop keeps listening.
            }
        }
    }

    /**
     * All session state is local to this call, one session per TCP connection; socket.use closes
     * the socket on every exit path.
     */
    private fun handleClient(socket: Socket) {
        socket.use {
            // Before PLAY a client idle for 10 s makes readLine throw, and the catch below ends
            // the session.
            socket.soTimeout = CLIENT_TIMEOUT_MILLIS
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            val output = BufferedOutputStream(socket.getOutputStream())
            // Shared by request replies on this thread and by the frame listener, which runs on
            // whatever thread the source calls it from.
            val writeLock = Any()
            var setupSource: H264StreamSource? = null
            var playingSource: H264StreamSource? = null
            var playingListener: ((H264Frame) -> Unit)? = null
            // Read by the listener closure on every frame, so a later SETUP changes the channel
            // for frames sent after it.
            var rtpChannel = 0
            // The session id and nonce are fixed for the whole connection and reused in every
            // reply and digest check.
            val sessionId = createSessionId()
            val authNonce = createAuthNonce()

            try {
                while (running) {
                    val requestLine = reader.readLine() ?: break
                    if (requestLine.isBlank()) {
                        continue
                    }
                    val headers = readHeaders(reader)
                    // readHeaders lowercases names, so "CSeq" is found as "cseq"; if it is missing
                    // the reply echoes "1".
                    val cSeq = headers["cseq"] ?: "1"
                    val parts = requestLine.split(" ")
                    if (parts.size < 2) {
                        writeResponse(output, writeLock, cSeq, "400 Bad Request")
                        continue
                    }

                    val method = parts[0].uppercase()
                    val uri = parts[1]
                    val credentials = credentialsForUri(uri)
                    // Only DESCRIBE, SETUP and PLAY are checked. When a channel is unmatched or
                    // disabled, credentials are null and the request falls through to the 404 or
                    // 503 handling.
                    if (method in AUTHENTICATED_METHODS && credentials != null && credentials.protected) {
                        if (!isAuthorized(headers["authorization"], method, uri, credentials, authNonce)) {
                            writeResponse(
                                output = output,
                                writeLock = writeLock,
                                cSeq = cSeq,
                                status = "401 Unauthorized",
                                extraHeaders = authenticationHeaders(authNonce),
                            )
                            // The client is expected to retry the same request with an
                            // Authorization header built from the challenge.
                            continue
                        }
                    }
                    when (method) {
                        "OPTIONS" -> writeResponse(
                            output = output,
                            writeLock = writeLock,
                            cSeq = cSeq,
                            status = "200 OK",
                            extraHeaders = listOf("Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER"),
                        )

                        "DESCRIBE" -> {
                            // With camera enabled but no camera source, the reply is 503 with
                            // Retry-After; with the camera disabled, or a URI naming neither
                            // channel, it is 404.
                            val source = sourceForUri(uri)
                            if (source == null) {
                                writeResponse(
                                    output = output,
                                    writeLock = writeLock,
                                    cSeq = cSeq,
                                    status = if (isKnownChannel(uri)) "503 Service Unavailable" else "404 Not Found",
                                    extraHeaders = if (isKnownChannel(uri)) listOf("Retry-After: 2") else emptyList(),
                                )
                            } else {
                                val codecConfig = source.codecConfig()
                                // Without codec parameters the SDP cannot carry SPS/PPS, so the
                                // client is told to retry in 2 s.
                                if (codecConfig == null) {
                                    writeResponse(
                                        output = output,
                                        writeLock = writeLock,
                                        cSeq = cSeq,
                                        status = "503 Service Unavailable",
                                        extraHeaders = listOf("Retry-After: 2"),
                                    )
                                } else {
                                    val sdp = createVideoSdp(
                                        source = source,
                                        codecConfig = codecConfig,
                                        streamName = if (uri.contains("/screen", ignoreCase = true)) {
                                            "Acme Station Screen"
                                        } else {
                                            "Acme Station Camera"
                                        },
                                    )
                                    writeResponse(
                                        output = output,
                                        writeLock = writeLock,
                                        cSeq = cSeq,
                                        status = "200 OK",
                                        extraHeaders = listOf(
                                            "Content-Type: application/sdp",
                                            "Content-Base: ${baseUri(uri)}/",
                                        ),
                                        body = sdp,
                                    )
                                }
                            }
                        }

                        "SETUP" -> {
                            val source = sourceForUri(uri)
                            if (source == null) {
                                writeResponse(output, writeLock, cSeq, "404 Not Found")
                                continue
                            }
                            val transport = headers["transport"].orEmpty()
                            // Only interleaved TCP is offered; a UDP transport request is refused
                            // with 461.
                            if (!transport.contains("RTP/AVP/TCP", ignoreCase = true)) {
                                writeResponse(output, writeLock, cSeq, "461 Unsupported Transport")
                                continue
                            }
                            val channels = parseInterleavedChannels(transport)
                            // Only the first channel carries RTP; the second is just echoed back
                            // in the Transport reply.
                            rtpChannel = channels.first
                            setupSource = source
                            writeResponse(
                                output = output,
                                writeLock = writeLock,
                                cSeq = cSeq,
                                status = "200 OK",
                                extraHeaders = listOf(
                                    "Transport: RTP/AVP/TCP;unicast;interleaved=${channels.first}-${channels.second}",
                                    "Session: $sessionId;timeout=60",
                                ),
                            )
                        }

                        "PLAY" -> {
                            // PLAY without a prior SETUP still works by resolving the source from
                            // the URI.
                            val source = setupSource ?: sourceForUri(uri)
                            if (source == null) {
                                writeResponse(output, writeLock, cSeq, "454 Session Not Found")
                                continue
                            }
                            // A repeated PLAY detaches the previous listener first, so each frame
                            // is sent once.
                            playingListener?.let { listener ->
                                playingSource?.removeListener(listener)
                            }
                            // A fresh packetizer per PLAY, so any packetizer state starts over
                            // with each new listener.
                            val rtpPacketizer = H264RtpPacketizer()
                            val listener: (H264Frame) -> Unit = { frame ->
                                val packets = rtpPacketizer.packetize(frame)
                                synchronized(writeLock) {
                                    packets.forEach { packet ->
                                        writeInterleavedPacket(output, rtpChannel, packet)
                                    }
                                    // Flush errors are swallowed so the listener does not throw
                                    // back into the source; a dead socket surfaces on the request
                                    // thread's next read.
                                    try {
                                        output.flush()
                                    } catch (_: Exception) {
                                    }
                                }
                            }
                            // The PLAY reply is written before the listener is added, so it
                            // precedes the first RTP packet on the wire.
                            writeResponse(
                                output = output,
                                writeLock = writeLock,
                                cSeq = cSeq,
                                status = "200 OK",
                                extraHeaders = listOf(
                                    "Session: $sessionId",
                                    "RTP-Info: url=${baseUri(uri)}/trackID=0",
                                ),
                            )
                            playingSource = source
                            playingListener = listener
                            source.addListener(listener)
                            // 65 s is longer than the 60 s session timeout announced in SETUP,
                            // leaving room for GET_PARAMETER keepalives.
                            socket.soTimeout = PLAY_CLIENT_TIMEOUT_MILLIS
                        }

                        "GET_PARAMETER" -> writeResponse(
                            output = output,
                            writeLock = writeLock,
                            cSeq = cSeq,
                            status = "200 OK",
                            extraHeaders = listOf("Session: $sessionId"),
                        )

                        "TEARDOWN" -> {
                            writeResponse(
                                output = output,
                                writeLock = writeLock,
                                cSeq = cSeq,
                                status = "200 OK",
                                extraHeaders = listOf("Session: $sessionId"),
                            )
                            // Leaving the loop runs the finally block and then the socket is
                            // closed by use.
                            break
                        }

                        else -> writeResponse(output, writeLock, cSeq, "405 Method Not Allowed")
                    }
                }
            } catch (_: Exception) {
                // Any error ends the client session.
            } finally {
                // Runs on every exit, including timeouts and write failures, so the source never
                // holds a listener for a closed connection.
                playingListener?.let { listener ->
                    playingSource?.removeListener(listener)
                }
            }
        }
    }

    /**
     * Reads until a blank line or end of stream. Lines with no colon or a leading colon are
     * skipped, a repeated name keeps its last value, and "CSeq: 3" is stored as "cseq" to "3".
     */
    private fun readHeaders(reader: BufferedReader): Map<String, String> {
        val headers = linkedMapOf<String, String>()
        while (true) {
            val line = reader.readLine() ?: break
            if (line.isBlank()) {
                break
            }
            val separator = line.indexOf(':')
            if (separator <= 0) {
                continue
            }
            headers[line.substring(0, separator).trim().lowercase()] = line.substring(separator + 1).trim()
        }
        return headers
    }

    /**
     * "/camera" is tested first, so a URI containing both names gets the camera when it is enabled
     * and otherwise the screen. A disabled channel yields null.
     */
    private fun sourceForUri(uri: String): H264StreamSource? {
        val settings = configurationProvider()
        return when {
            uri.contains("/camera", ignoreCase = true) && settings.cameraEnabled -> cameraSource
            uri.contains("/screen", ignoreCase = true) && settings.screenEnabled -> screenSource
            else -> null
        }
    }

    /**
     * Matches URIs in the same order as sourceForUri, so a request is checked against the
     * credentials of the channel it will be served from.
     */
    private fun credentialsForUri(uri: String): StreamCredentials? {
        val settings = configurationProvider()
        return when {
            uri.contains("/camera", ignoreCase = true) && settings.cameraEnabled -> settings.cameraCredentials
            uri.contains("/screen", ignoreCase = true) && settings.screenEnabled -> settings.screenCredentials
            else -> null
        }
    }

    /**
     * The scheme word is matched case-insensitively; a missing or blank header, or any other
     * scheme, is refused.
     */
    private fun isAuthorized(
        authorizationHeader: String?,
        method: String,
        requestUri: String,
        credentials: StreamCredentials,
        nonce: String,
    ): Boolean {
        val header = authorizationHeader?.trim().orEmpty()
        return when {
            header.startsWith("Basic ", ignoreCase = true) ->
                verifyBasicAuthorization(header, credentials)

            header.startsWith("Digest ", ignoreCase = true) ->
                verifyDigestAuthorization(header, method, requestUri, credentials, nonce)

            else -> false
        }
    }

    /**
     * Splits at the first colon, so "user:pa:ss" gives the password "pa:ss". Input that fails to
     * decode is caught and refused.
     */
    private fun verifyBasicAuthorization(header: String, credentials: StreamCredentials): Boolean {
        return try {
            val encoded = header.substringAfter(" ", "").trim()
            val decoded = String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8)
            val separator = decoded.indexOf(':')
            if (separator < 0) {
                return false
            }
            val username = decoded.substring(0, separator)
            val password = decoded.substring(separator + 1)
            secureEquals(username, credentials.username) && secureEquals(password, credentials.password)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Implements the MD5 digest computation, with or without qop=auth, against the nonce issued on
     * this connection.
     */
    private fun verifyDigestAuthorization(
        header: String,
        method: String,
        requestUri: String,
        credentials: StreamCredentials,
        nonce: String,
    ): Boolean {
        val values = parseDigestValues(header.substringAfter(" ", ""))
        val username = values["username"].orEmpty()
        val realm = values["realm"].orEmpty()
        val suppliedNonce = values["nonce"].orEmpty()
        val uri = values["uri"].orEmpty()
        val suppliedResponse = values["response"].orEmpty()
        if (
            !secureEquals(username, credentials.username) ||
            realm != AUTH_REALM ||
            suppliedNonce != nonce ||
            uri.isBlank() ||
            suppliedResponse.isBlank()
        ) {
            return false
        }

        // HA1 uses the stored username, which the check above has already matched to the supplied
        // one.
        val ha1 = md5Hex("${credentials.username}:$AUTH_REALM:${credentials.password}")
        val ha2 = md5Hex("$method:$uri")
        val qop = values["qop"].orEmpty()
        // With qop the response is MD5(HA1:nonce:nc:cnonce:qop:HA2), and nc and cnonce are then
        // required; without qop it is MD5(HA1:nonce:HA2).
        val expectedResponse = if (qop.isNotBlank()) {
            val nc = values["nc"].orEmpty()
            val cNonce = values["cnonce"].orEmpty()
            if (nc.isBlank() || cNonce.isBlank()) {
                return false
            }
            md5Hex("$ha1:$nonce:$nc:$cNonce:$qop:$ha2")
        } else {
            md5Hex("$ha1:$nonce:$ha2")
        }
        if (uri != requestUri && !requestUri.endsWith(uri.substringAfterLast("/"))) {
            return false
        }
        // Hex digits may come in either case, so both sides are lowercased before comparison.
        return secureEquals(expectedResponse.lowercase(), suppliedResponse.lowercase())
    }

    /**
     * Accepts quoted and bare values: `username="u", nc=00000001` gives username to u and nc to
     * 00000001. Keys are lowercased, and a repeated key keeps its last value.
     */
    private fun parseDigestValues(value: String): Map<String, String> {
        val values = linkedMapOf<String, String>()
        DIGEST_PARAMETER_REGEX.findAll(value).forEach { match ->
            val key = match.groupValues[1].lowercase()
            val quoted = match.groupValues[2]
            val unquoted = match.groupValues[3]
            values[key] = quoted.ifEmpty { unquoted }
        }
        return values
    }

    /**
     * Both schemes are offered in one 401 reply, Digest first, each with the same realm that
     * verifyDigestAuthorization checks.
     */
    private fun authenticationHeaders(nonce: String): List<String> {
        return listOf(
            "WWW-Authenticate: Digest realm=\"$AUTH_REALM\", nonce=\"$nonce\", algorithm=MD5, qop=\"auth\"",
            "WWW-Authenticate: Basic realm=\"$AUTH_REALM\"",
        )
    }

    /**
     * 16 random bytes give a 32-character lowercase hex nonce.
     */
    private fun createAuthNonce(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { byte ->
            String.format("%02x", byte.toInt() and 0xFF)
        }
    }

    /**
     * Always yields 32 lowercase hex characters, the form the digest formulas and the lowercase
     * comparison expect.
     */
    private fun md5Hex(value: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { byte ->
            String.format("%02x", byte.toInt() and 0xFF)
        }
    }

    private fun secureEquals(first: String, second: String): Boolean {
        return MessageDigest.isEqual(first.toByteArray(Charsets.UTF_8), second.toByteArray(Charsets.UTF_8))
    }

    /**
     * True only when the named channel is enabled. DESCRIBE uses it to tell a missing source (503)
     * from an unknown or disabled channel (404).
     */
    private fun isKnownChannel(uri: String): Boolean {
        val settings = configurationProvider()
        return when {
            uri.contains("/camera", ignoreCase = true) -> settings.cameraEnabled
            uri.contains("/screen", ignoreCase = true) -> settings.screenEnabled
            else -> false
        }
    }

    /**
     * Builds a one-track SDP. Payload type 96 is mapped to H264 at a 90 kHz clock, and
     * packetization-mode=1 declares non-interleaved mode. The sprop-parameter-sets field lists the
     * Base64 SPS and PPS separated by a comma.
     */
    private fun createVideoSdp(
        source: H264StreamSource,
        codecConfig: H264CodecConfig,
        streamName: String,
    ): String {
        val sps = Base64.encodeToString(codecConfig.sps, Base64.NO_WRAP)
        val pps = Base64.encodeToString(codecConfig.pps, Base64.NO_WRAP)
        return buildString {
            append("v=0\r\n")
            append("o=- 0 0 IN IP4 0.0.0.0\r\n")
            append("s=$streamName\r\n")
            append("t=0 0\r\n")
            append("a=control:*\r\n")
            append("m=video 0 RTP/AVP 96\r\n")
            append("c=IN IP4 0.0.0.0\r\n")
            append("a=rtpmap:96 H264/90000\r\n")
            append("a=fmtp:96 packetization-mode=1;profile-level-id=${codecConfig.profileLevelId};sprop-parameter-sets=$sps,$pps\r\n")
            append("a=framerate:${source.frameRate}\r\n")
            append("a=framesize:96 ${source.width}-${source.height}\r\n")
            // This track control matches the RTP-Info url that the PLAY reply builds from baseUri.
            append("a=control:trackID=0\r\n")
        }
    }

    /**
     * "RTP/AVP/TCP;unicast;interleaved=2-3" gives (2, 3). With no interleaved parameter the result
     * is (0, 1). A number too large for Int makes the first channel 0.
     */
    private fun parseInterleavedChannels(transport: String): Pair<Int, Int> {
        val match = INTERLEAVED_REGEX.find(transport)
        val channel1 = match?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
        val channel2 = match?.groupValues?.getOrNull(2)?.toIntOrNull() ?: channel1 + 1
        return channel1 to channel2
    }

    /**
     * Content-Length is always sent, 0 when there is no body. The whole reply is written and
     * flushed under writeLock so a frame cannot split it.
     */
    private fun writeResponse(
        output: BufferedOutputStream,
        writeLock: Any,
        cSeq: String,
        status: String,
        extraHeaders: List<String> = emptyList(),
        body: String = "",
    ) {
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        synchronized(writeLock) {
            val response = buildString {
                append("RTSP/1.0 $status\r\n")
                append("CSeq: $cSeq\r\n")
                append("Server: Acme Station Launcher\r\n")
                extraHeaders.forEach { append(it).append("\r\n") }
                append("Content-Length: ${bodyBytes.size}\r\n")
                append("\r\n")
            }
            output.write(response.toByteArray(Charsets.UTF_8))
            if (bodyBytes.isNotEmpty()) {
                output.write(bodyBytes)
            }
            output.flush()
        }
    }

    /**
     * Frames one RTP packet as marker byte, channel byte and a two-byte big-endian length, so a
     * 1400-byte packet gets length bytes 0x05 0x78. The length field holds at most 65535. Callers
     * hold writeLock.
     */
    private fun writeInterleavedPacket(output: BufferedOutputStream, channel: Int, packet: ByteArray) {
        output.write(INTERLEAVED_MAGIC)
        output.write(channel and 0xFF)
        output.write((packet.size ushr 8) and 0xFF)
        output.write(packet.size and 0xFF)
        output.write(packet)
    }

    private fun baseUri(uri: String): String {
        return uri.substringBefore("/trackID=", uri).trimEnd('/')
    }

    /**
     * The random Int is printed unsigned in hex, giving up to eight digits and never a minus sign.
     */
    private fun createSessionId(): String {
        return SecureRandom().nextInt().toUInt().toString(16)
    }

    companion object {
        const val DEFAULT_PORT = 8554
        /**
         * Idle read timeout before PLAY; after PLAY the longer value below applies.
         */
        private const val CLIENT_TIMEOUT_MILLIS = 10_000
        private const val PLAY_CLIENT_TIMEOUT_MILLIS = 65_000
        /**
         * Marker byte that starts each RTSP interleaved binary frame.
         */
        private const val INTERLEAVED_MAGIC = 0x24
        private const val AUTH_REALM = "Acme Station"
        private val INTERLEAVED_REGEX = Regex("interleaved=(\\d+)-(\\d+)", RegexOption.IGNORE_CASE)
        private val DIGEST_PARAMETER_REGEX = Regex("""([A-Za-z0-9_-]+)\s*=\s*(?:"([^"]*)"|([^,\s]+))""")
        /**
         * OPTIONS, GET_PARAMETER and TEARDOWN are answered without credentials.
         */
        private val AUTHENTICATED_METHODS = setOf("DESCRIBE", "SETUP", "PLAY")
    }
}
