/*
 * Captures the device screen through a MediaProjection, mirrors it onto an H.264 encoder's input
 * surface through a virtual display, and hands each encoded buffer to registered listeners as an
 * H264Frame. start sizes the video from the display metrics, then creates and starts the encoder,
 * then the projection and virtual display, and last a daemon drain thread that polls encoder
 * output while the volatile running flag is set. SPS and PPS are taken from either the output
 * format or codec-config buffers and kept as the current codec config. stopInternal tears
 * everything down under stateLock and clears listeners; it runs from stop, from a failed start, or
 * from the projection's onStop callback.
 */
package eu.dorretix.imgroupkiosklauncher

import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread
import kotlin.math.roundToInt

class ScreenStreamManager(
	context: Context,
	private val resultCode: Int,
	private val resultData: Intent
) : H264StreamSource {
	private val applicationContext = context.applicationContext
	private val stateLock = Any()
	private val listeners = CopyOnWriteArraySet<(H264Frame) -> Unit>()

	private var mediaProjection: MediaProjection? = null
	private var mediaCodec: MediaCodec? = null
	private var virtualDisplay: VirtualDisplay? = null
	private var projectionThread: HandlerThread? = null
	private var projectionHandler: Handler? = null
	private var drainThread: Thread? = null
	private var encoderSurface: Surface? = null
	/**
	 * Written under stateLock but read by the drain thread without the lock, so it is volatile;
	 * clearing it ends the drain loop within one dequeue timeout.
	 */
	@Volatile private var running = false
	private var videoWidth = DEFAULT_WIDTH
	private var videoHeight = DEFAULT_HEIGHT

	override val width: Int
		get() = videoWidth

	override val height: Int
		get() = videoHeight

	override val frameRate: Int = DEFAULT_FRAME_RATE

	override val bitrate: Int = DEFAULT_BITRATE

	/**
	 * Written by the drain thread and read by any caller of codecConfig; it stays null until the
	 * encoder reports both SPS and PPS, and it is reset on stop.
	 */
	@Volatile private var currentCodecConfig: H264CodecConfig? = null

	fun start(): Boolean {
		synchronized(stateLock) {
			// A second start while running does nothing and still reports success.
			if (running) {
				return true
			}

			return try {
				val metrics = applicationContext.resources.displayMetrics
				// For example, 2400x1080 pixels gives a scale of 0.8 and a video size of 1920x864.
				val dimensions = calculateDimensions(metrics.widthPixels, metrics.heightPixels)
				videoWidth = dimensions.first
				videoHeight = dimensions.second

				val codec = createEncoder(videoWidth, videoHeight)
				mediaCodec = codec
				// MediaCodec allows the input surface to be created only after configure and
				// before start, which fixes the order of these steps.
				encoderSurface = codec.createInputSurface()
				codec.start()

				val thread = HandlerThread("im-onvif-screen").also { it.start() }
				projectionThread = thread
				projectionHandler = Handler(thread.looper)

				val projectionManager = applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
				val projection = projectionManager.getMediaProjection(resultCode, Intent(resultData))
				mediaProjection = projection
				projection.registerCallback(object : MediaProjection.Callback() {
					override fun onStop() {
						synchronized(stateLock) {
							// The system has already ended the projection here, so stopInternal is
							// told not to stop it again.
							stopInternal(releaseProjection = false)
						}
					}
				}, projectionHandler ?: return false)

				val surface = encoderSurface ?: return false
				virtualDisplay = projection.createVirtualDisplay(
					"iM Group Kiosk Screen",
					videoWidth,
					videoHeight,
					metrics.densityDpi,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
					surface,
					null,
					projectionHandler
				)

				// The flag is set before the drain thread starts; otherwise its loop would exit at
				// once.
				running = true
				startDrainThread(codec)
				true
			} catch (_: Exception) {
				// Any failure releases whatever was created so far, including the projection.
				stopInternal(releaseProjection = true)
				false
			}
		}
	}

	fun stop() {
		synchronized(stateLock) {
			stopInternal(releaseProjection = true)
		}
	}

	override fun codecConfig(): H264CodecConfig? = currentCodecConfig

	override fun addListener(listener: (H264Frame) -> Unit) {
		listeners.add(listener)
		// A new listener asks for a sync frame so that it can start decoding without waiting for
		// the next periodic I-frame.
		requestKeyFrame()
	}

	override fun removeListener(listener: (H264Frame) -> Unit) {
		listeners.remove(listener)
	}

	override fun requestKeyFrame() {
		// This reads mediaCodec without the lock, does nothing when no encoder exists, and ignores
		// rejected requests.
		val codec = mediaCodec ?: return
		try {
			val params = Bundle().apply {
				putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
			}
			codec.setParameters(params)
		} catch (_: Exception) {
		}
	}

	private fun startDrainThread(codec: MediaCodec) {
		drainThread = thread(name = "im-onvif-screen-h264-drain", isDaemon = true) {
			val bufferInfo = MediaCodec.BufferInfo()
			// The loop also ends when dequeue throws, for example once stopInternal has released
			// the codec.
			while (running) {
				val outputIndex = try {
					codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US)
				} catch (_: Exception) {
					break
				}

				when {
					// Other negative results, such as a timeout with no output, are skipped, and
					// polling goes on.
					outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> updateCodecConfig(codec.outputFormat)
					outputIndex >= 0 -> handleOutputBuffer(codec, outputIndex, bufferInfo)
					else -> Unit
				}
			}
		}
	}

	private fun handleOutputBuffer(codec: MediaCodec, outputIndex: Int, bufferInfo: MediaCodec.BufferInfo) {
		try {
			val outputBuffer = codec.getOutputBuffer(outputIndex) ?: return
			// Empty buffers are still returned to the codec by the finally block.
			if (bufferInfo.size <= 0) {
				return
			}

			val data = copyBuffer(outputBuffer, bufferInfo.offset, bufferInfo.size)
			// Codec-config buffers only update the SPS and PPS and are never delivered as frames.
			if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				updateCodecConfigFromBytes(data)
				return
			}

			val frame = H264Frame(
				data = data,
				presentationTimeUs = bufferInfo.presentationTimeUs,
				isKeyFrame = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
			)
			// A listener that throws does not stop delivery to the others or end the drain loop.
			listeners.forEach { listener ->
				try {
					listener(frame)
				} catch (_: Exception) {
				}
			}
		} finally {
			try {
				// Each dequeued buffer must go back to the codec, even on early return or
				// exception; otherwise the encoder runs out of output buffers and stalls.
				codec.releaseOutputBuffer(outputIndex, false)
			} catch (_: Exception) {
			}
		}
	}

	private fun updateCodecConfig(format: MediaFormat) {
		// For AVC, csd-0 and csd-1 hold the SPS and PPS; any leading start code is removed.
		val sps = format.getByteBuffer("csd-0")?.let { stripStartCode(copyRemaining(it)) }
		val pps = format.getByteBuffer("csd-1")?.let { stripStartCode(copyRemaining(it)) }
		// Both sets must be present and non-empty; otherwise the previous config is kept.
		if (sps != null && sps.isNotEmpty() && pps != null && pps.isNotEmpty()) {
			currentCodecConfig = H264CodecConfig(sps, pps, profileLevelId(sps))
		}
	}

	private fun updateCodecConfigFromBytes(data: ByteArray) {
		val nalUnits = splitAnnexBNalUnits(data)
		// The splitter already removes start codes, and the first NAL unit of each type is the one
		// used.
		val sps = nalUnits.firstOrNull { nalType(it) == H264_NAL_SPS }
		val pps = nalUnits.firstOrNull { nalType(it) == H264_NAL_PPS }
		if (sps != null && sps.isNotEmpty() && pps != null && pps.isNotEmpty()) {
			currentCodecConfig = H264CodecConfig(sps, pps, profileLevelId(sps))
		}
	}

	private fun createEncoder(width: Int, height: Int): MediaCodec {
		val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
			setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
			setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
			setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
			setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS)
		}
		return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
			// A codec that refuses the format is not stored yet, so it is released here.
			try {
				configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
			} catch (exception: Exception) {
				release()
				throw exception
			}
		}
	}

	/**
	 * Each side is raised to at least 2, the longer edge is scaled down to at most 1920 while the
	 * aspect ratio is kept, and both sides are made even. For example, 1081x1000 needs no scaling
	 * and becomes 1080x1000.
	 */
	private fun calculateDimensions(sourceWidth: Int, sourceHeight: Int): Pair<Int, Int> {
		val safeWidth = sourceWidth.coerceAtLeast(MIN_DIMENSION)
		val safeHeight = sourceHeight.coerceAtLeast(MIN_DIMENSION)
		val longestEdge = maxOf(safeWidth, safeHeight)
		val scale = if (longestEdge > MAX_LONG_EDGE) {
			MAX_LONG_EDGE.toDouble() / longestEdge.toDouble()
		} else {
			1.0
		}
		val width = makeEven((safeWidth * scale).roundToInt())
		val height = makeEven((safeHeight * scale).roundToInt())
		return width to height
	}

	private fun makeEven(value: Int): Int {
		val coerced = value.coerceAtLeast(MIN_DIMENSION)
		// Odd values are rounded down, so 865 becomes 864; the minimum of 2 stays even.
		return if (coerced % 2 == 0) coerced else coerced - 1
	}

	private fun stopInternal(releaseProjection: Boolean) {
		// The flag is cleared first so the drain thread stops polling before the codec goes away.
		running = false
		try {
			virtualDisplay?.release()
		} catch (_: Exception) {
		}
		virtualDisplay = null
		try {
			encoderSurface?.release()
		} catch (_: Exception) {
		}
		try {
			mediaCodec?.stop()
		} catch (_: Exception) {
		}
		try {
			mediaCodec?.release()
		} catch (_: Exception) {
		}
		if (releaseProjection) {
			try {
				mediaProjection?.stop()
			} catch (_: Exception) {
			}
		}
		try {
			// quitSafely lets messages already queued on the projection thread finish.
			projectionThread?.quitSafely()
		} catch (_: Exception) {
		}

		mediaProjection = null
		encoderSurface = null
		mediaCodec = null
		projectionHandler = null
		projectionThread = null
		drainThread = null
		currentCodecConfig = null
		// Listeners are dropped, so after a restart they must be added again.
		listeners.clear()
	}

	private fun copyBuffer(buffer: ByteBuffer, offset: Int, size: Int): ByteArray {
		// A duplicate is used so that the codec buffer's own position and limit stay unchanged.
		val duplicate = buffer.duplicate()
		duplicate.position(offset)
		duplicate.limit(offset + size)
		return ByteArray(size).also(duplicate::get)
	}

	private fun copyRemaining(buffer: ByteBuffer): ByteArray {
		val duplicate = buffer.duplicate()
		return ByteArray(duplicate.remaining()).also(duplicate::get)
	}

	private fun stripStartCode(data: ByteArray): ByteArray {
		return when {
			// Only one leading start code, of four or three bytes, is removed; data without one is
			// returned as it is.
			data.size >= 4 && data[0] == 0.toByte() && data[1] == 0.toByte() && data[2] == 0.toByte() && data[3] == 1.toByte() ->
				data.copyOfRange(4, data.size)
			data.size >= 3 && data[0] == 0.toByte() && data[1] == 0.toByte() && data[2] == 1.toByte() ->
				data.copyOfRange(3, data.size)
			else -> data
		}
	}

	/**
	 * Bytes 1 to 3 after the NAL header are profile, constraint flags and level, written as hex;
	 * for example, 67 64 00 28 gives "640028".
	 */
	private fun profileLevelId(sps: ByteArray): String {
		if (sps.size < 4) {
			return DEFAULT_PROFILE_LEVEL_ID
		}
		val profile = "%02X".format(sps[1].toInt() and 0xff)
		val constraints = "%02X".format(sps[2].toInt() and 0xff)
		val level = "%02X".format(sps[3].toInt() and 0xff)
		return profile + constraints + level
	}

	private fun splitAnnexBNalUnits(data: ByteArray): List<ByteArray> {
		val starts = mutableListOf<Pair<Int, Int>>()
		var index = 0
		// Every offset is checked; a match skips past its prefix so the prefix's zero bytes are
		// not scanned again.
		while (index <= data.size - 3) {
			val prefixLength = when {
				index <= data.size - 4 &&
					data[index] == 0.toByte() &&
					data[index + 1] == 0.toByte() &&
					data[index + 2] == 0.toByte() &&
					data[index + 3] == 1.toByte() -> 4
				data[index] == 0.toByte() && data[index + 1] == 0.toByte() && data[index + 2] == 1.toByte() -> 3
				else -> 0
			}
			if (prefixLength > 0) {
				starts += index to prefixLength
				index += prefixLength
			} else {
				index += 1
			}
		}

		if (starts.isEmpty()) {
			return emptyList()
		}

		// Each NAL unit runs from the end of its start code to the next start code or the end of
		// the data, and empty units are dropped. For example, 00 00 00 01 67 AA 00 00 01 68 BB
		// gives [67 AA] and [68 BB].
		return starts.mapIndexedNotNull { position, startCode ->
			val begin = startCode.first + startCode.second
			val end = if (position < starts.lastIndex) starts[position + 1].first else data.size
			if (end > begin) data.copyOfRange(begin, end) else null
		}
	}

	private fun nalType(nalUnit: ByteArray): Int {
		// The low five bits of the header byte give the NAL type, with 7 for SPS and 8 for PPS; an
		// empty unit gives -1, which matches neither.
		return if (nalUnit.isEmpty()) -1 else nalUnit[0].toInt() and 0x1f
	}

	companion object {
		private const val DEFAULT_WIDTH = 1920
		private const val DEFAULT_HEIGHT = 1080
		private const val DEFAULT_FRAME_RATE = 25
		private const val DEFAULT_BITRATE = 4_000_000
		private const val MAX_LONG_EDGE = 1920
		private const val MIN_DIMENSION = 2
		private const val I_FRAME_INTERVAL_SECONDS = 2
		/**
		 * This 10 ms wait limits how long the drain loop takes to notice that running was cleared.
		 */
		private const val DEQUEUE_TIMEOUT_US = 10_000L
		private const val DEFAULT_PROFILE_LEVEL_ID = "42E01F"
		private const val H264_NAL_SPS = 7
		private const val H264_NAL_PPS = 8
	}
}
