package eu.dorretix.imgroupkiosklauncher

/**
 * sps and pps are single NAL units without start codes; profileLevelId is six hex digits.
 */
class H264CodecConfig(
    val sps: ByteArray,
    val pps: ByteArray,
    val profileLevelId: String
)
