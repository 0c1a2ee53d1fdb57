package eu.dorretix.imgroupkiosklauncher

/**
 * A running H.264 encoder whose access units are handed to listeners on the encoder's own thread.
 */
interface H264StreamSource {
    val width: Int
    val height: Int
    val frameRate: Int
    val bitrate: Int

    /**
     * SPS and PPS of the running encoder, or null until the encoder has reported them.
     */
    fun codecConfig(): H264CodecConfig?

    fun addListener(listener: (H264Frame) -> Unit)

    fun removeListener(listener: (H264Frame) -> Unit)

    fun requestKeyFrame()
}
