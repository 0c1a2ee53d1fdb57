package eu.dorretix.imgroupkiosklauncher

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.BufferedInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import kotlin.concurrent.thread

class OnvifDeviceServer(
    context: Context,
    private val configuration: OnvifServerConfiguration,
    private val cameraSource: H264StreamSource?,
    private val screenSource: H264StreamSource?
) {
    private val applicationContext = context.applicationContext
    private val rtspServer = RtspServer(
        configurationProvider = { configuration },
        cameraSource = cameraSource,
        screenSource = screenSource
    )

    @Volatile
    private var running = false
    private var serverSocket: ServerSocket? = null

    /**
     * Starts the RTSP server and then the ONVIF HTTP service; false when either port can't be
     * opened, with nothing left running.
     */
    @Synchronized
    fun start(): Boolean {
        if (running) {
            return true
        }
        if (!rtspServer.start()) {
            return false
        }
        return try {
            val socket = ServerSocket(ONVIF_PORT)
            serverSocket = socket
            running = true
            thread(name = "im-onvif-http-accept", isDaemon = true) {
                acceptLoop(socket)
            }
            true
        } catch (_: Exception) {
            stop()
            false
        }
    }

    @Synchronized
    fun stop() {
        running = false
        try {
            serverSocket?.close()
        } catch (_: Exception) {
        }
        serverSocket = null
        rtspServer.stop()
    }

    fun isRunning(): Boolean = running

    private fun acceptLoop(socket: ServerSocket) {
        while (running) {
            try {
                val client = socket.accept()
                thread(name = "im-onvif-http-client", isDaemon = true) {
                    handleClient(client)
                }
            } catch (_: SocketException) {
                // The socket was closed by stop.
                break
            } catch (_: Exception) {
            }
        }
    }

    /**
     * One request per connection: the response closes it.
     */
    private fun handleClient(socket: Socket) {
        socket.use {
            try {
                socket.soTimeout = CLIENT_TIMEOUT_MILLIS
                val input = BufferedInputStream(socket.getInputStream())
                val requestLine = readLine(input) ?: return
                val headers = mutableMapOf<String, String>()
                while (true) {
                    val line = readLine(input) ?: break
                    if (line.isEmpty()) {
                        break
                    }
                    val separator = line.indexOf(':')
                    if (separator > 0) {
                        headers[line.substring(0, separator).trim().lowercase()] = line.substring(separator + 1).trim()
                    }
                }
                val parts = requestLine.split(" ")
                val method = parts.getOrNull(0).orEmpty().uppercase()
                val path = parts.getOrNull(1).orEmpty().substringBefore('?')
                val length = (headers["content-length"]?.toIntOrNull() ?: 0).coerceIn(0, MAX_BODY_BYTES)
                val body = ByteArray(length)
                var read = 0
                while (read < length) {
                    val count = input.read(body, read, length - read)
                    if (count < 0) {
                        break
                    }
                    read += count
                }

                val output = socket.getOutputStream()
                when {
                    path != DEVICE_SERVICE_PATH && path != MEDIA_SERVICE_PATH ->
                        writeResponse(output, "404 Not Found", "text/plain", "Not Found")
                    method != "POST" ->
                        writeResponse(output, "405 Method Not Allowed", "text/plain", "Method Not Allowed")
                    else -> {
                        val (status, responseBody) = answer(String(body, 0, read, Charsets.UTF_8), hostAddress(socket))
                        writeResponse(output, status, SOAP_CONTENT_TYPE, responseBody)
                    }
                }
            } catch (_: Exception) {
                // Any error ends the connection.
            }
        }
    }

    private fun answer(request: String, host: String): Pair<String, String> {
        return when (ACTION_REGEX.find(request)?.groupValues?.get(1)) {
            "GetDeviceInformation" -> "200 OK" to envelope(deviceInformation())
            "GetCapabilities" -> "200 OK" to envelope(capabilities(host))
            "GetProfiles" -> "200 OK" to envelope(profiles())
            "GetStreamUri" -> {
                val token = PROFILE_TOKEN_REGEX.find(request)?.groupValues?.get(1)
                if (token != null && enabledStreams().any { it.first == token }) {
                    "200 OK" to envelope(streamUri("rtsp://$host:${RtspServer.DEFAULT_PORT}/$token"))
                } else {
                    "400 Bad Request" to envelope(fault("env:Sender", "ter:InvalidArgVal", "No such profile"))
                }
            }
            else -> "500 Internal Server Error" to
                envelope(fault("env:Receiver", "ter:ActionNotSupported", "Action not supported"))
        }
    }

    /**
     * The address the client reached this device on; LocalNetworkAddress when that is not IPv4.
     */
    private fun hostAddress(socket: Socket): String {
        val local = socket.localAddress
        if (local is Inet4Address) {
            return local.hostAddress ?: ""
        }
        return LocalNetworkAddress.currentIpv4Address()
            ?: "[${local.hostAddress.orEmpty().substringBefore('%')}]"
    }

    /**
     * Profile token and stream path are the same name, as RtspServer serves /camera and /screen.
     */
    private fun enabledStreams(): List<Pair<String, H264StreamSource>> {
        val streams = mutableListOf<Pair<String, H264StreamSource>>()
        if (configuration.cameraEnabled && cameraSource != null) {
            streams += CAMERA_TOKEN to cameraSource
        }
        if (configuration.screenEnabled && screenSource != null) {
            streams += SCREEN_TOKEN to screenSource
        }
        return streams
    }

    private fun deviceInformation(): String {
        val firmware = try {
            @Suppress("DEPRECATION")
            applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName
        } catch (_: Exception) {
            null
        }
        val serial = try {
            Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Exception) {
            null
        }
        return "<tds:GetDeviceInformationResponse>" +
            "<tds:Manufacturer>${escapeXml(Build.MANUFACTURER.orEmpty())}</tds:Manufacturer>" +
            "<tds:Model>${escapeXml(Build.MODEL.orEmpty())}</tds:Model>" +
            "<tds:FirmwareVersion>${escapeXml(firmware.orEmpty())}</tds:FirmwareVersion>" +
            "<tds:SerialNumber>${escapeXml(serial.orEmpty())}</tds:SerialNumber>" +
            "<tds:HardwareId>${escapeXml(Build.HARDWARE.orEmpty())}</tds:HardwareId>" +
            "</tds:GetDeviceInformationResponse>"
    }

    private fun capabilities(host: String): String {
        return "<tds:GetCapabilitiesResponse><tds:Capabilities>" +
            "<tt:Device><tt:XAddr>http://$host:$ONVIF_PORT$DEVICE_SERVICE_PATH</tt:XAddr></tt:Device>" +
            "<tt:Media><tt:XAddr>http://$host:$ONVIF_PORT$MEDIA_SERVICE_PATH</tt:XAddr>" +
            "<tt:StreamingCapabilities>" +
            "<tt:RTPMulticast>false</tt:RTPMulticast>" +
            "<tt:RTP_TCP>true</tt:RTP_TCP>" +
            "<tt:RTP_RTSP_TCP>true</tt:RTP_RTSP_TCP>" +
            "</tt:StreamingCapabilities></tt:Media>" +
            "</tds:Capabilities></tds:GetCapabilitiesResponse>"
    }

    private fun profiles(): String {
        val profiles = enabledStreams().joinToString("") { (token, source) ->
            val name = token.replaceFirstChar { it.uppercase() }
            "<trt:Profiles token=\"$token\" fixed=\"true\">" +
                "<tt:Name>$name</tt:Name>" +
                "<tt:VideoSourceConfiguration token=\"${token}_source\">" +
                "<tt:Name>$name</tt:Name><tt:UseCount>1</tt:UseCount>" +
                "<tt:SourceToken>${token}_source</tt:SourceToken>" +
                "<tt:Bounds x=\"0\" y=\"0\" width=\"${source.width}\" height=\"${source.height}\"/>" +
                "</tt:VideoSourceConfiguration>" +
                "<tt:VideoEncoderConfiguration token=\"${token}_encoder\">" +
                "<tt:Name>$name</tt:Name><tt:UseCount>1</tt:UseCount>" +
                "<tt:Encoding>H264</tt:Encoding>" +
                "<tt:Resolution><tt:Width>${source.width}</tt:Width><tt:Height>${source.height}</tt:Height></tt:Resolution>" +
                "<tt:Quality>5</tt:Quality>" +
                "<tt:RateControl><tt:FrameRateLimit>${source.frameRate}</tt:FrameRateLimit>" +
                "<tt:EncodingInterval>1</tt:EncodingInterval>" +
                "<tt:BitrateLimit>${source.bitrate / 1000}</tt:BitrateLimit></tt:RateControl>" +
                "<tt:Multicast><tt:Address><tt:Type>IPv4</tt:Type><tt:IPv4Address>0.0.0.0</tt:IPv4Address></tt:Address>" +
                "<tt:Port>0</tt:Port><tt:TTL>0</tt:TTL><tt:AutoStart>false</tt:AutoStart></tt:Multicast>" +
                "<tt:SessionTimeout>PT60S</tt:SessionTimeout>" +
                "</tt:VideoEncoderConfiguration>" +
                "</trt:Profiles>"
        }
        return "<trt:GetProfilesResponse>$profiles</trt:GetProfilesResponse>"
    }

    private fun streamUri(uri: String): String {
        return "<trt:GetStreamUriResponse><trt:MediaUri>" +
            "<tt:Uri>$uri</tt:Uri>" +
            "<tt:InvalidAfterConnect>false</tt:InvalidAfterConnect>" +
            "<tt:InvalidAfterReboot>false</tt:InvalidAfterReboot>" +
            "<tt:Timeout>PT0S</tt:Timeout>" +
            "</trt:MediaUri></trt:GetStreamUriResponse>"
    }

    private fun fault(code: String, subcode: String, reason: String): String {
        return "<env:Fault>" +
            "<env:Code><env:Value>$code</env:Value><env:Subcode><env:Value>$subcode</env:Value></env:Subcode></env:Code>" +
            "<env:Reason><env:Text xml:lang=\"en\">$reason</env:Text></env:Reason>" +
            "</env:Fault>"
    }

    private fun envelope(body: String): String {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"" +
            " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\"" +
            " xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\"" +
            " xmlns:tt=\"http://www.onvif.org/ver10/schema\"" +
            " xmlns:ter=\"http://www.onvif.org/ver10/error\">" +
            "<env:Body>$body</env:Body></env:Envelope>"
    }

    private fun escapeXml(value: String): String {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }

    /**
     * Reads one header line as ASCII up to LF, dropping the CR; null at the end of the stream.
     */
    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val value = input.read()
            if (value < 0) {
                return if (line.isEmpty()) null else line.toString()
            }
            if (value == '\n'.code) {
                return line.toString().trimEnd('\r')
            }
            line.append(value.toChar())
        }
    }

    private fun writeResponse(output: OutputStream, status: String, contentType: String, body: String) {
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 $status\r\n" +
            "Content-Type: $contentType\r\n" +
            "Content-Length: ${bodyBytes.size}\r\n" +
            "Connection: close\r\n" +
            "\r\n"
        output.write(head.toByteArray(Charsets.UTF_8))
        output.write(bodyBytes)
        output.flush()
    }

    companion object {
        const val ONVIF_PORT = 8080
        const val DEVICE_SERVICE_PATH = "/onvif/device_service"
        const val MEDIA_SERVICE_PATH = "/onvif/media_service"
        private const val CAMERA_TOKEN = "camera"
        private const val SCREEN_TOKEN = "screen"
        private const val CLIENT_TIMEOUT_MILLIS = 10_000
        private const val MAX_BODY_BYTES = 65_536
        private const val SOAP_CONTENT_TYPE = "application/soap+xml; charset=utf-8"
        private val ACTION_REGEX =
            Regex("""<(?:[A-Za-z0-9_]+:)?(GetDeviceInformation|GetCapabilities|GetProfiles|GetStreamUri)[\s/>]""")
        private val PROFILE_TOKEN_REGEX = Regex("""<(?:[A-Za-z0-9_]+:)?ProfileToken>\s*([^<\s]*)\s*<""")
    }
}
