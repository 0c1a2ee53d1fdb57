package eu.dorretix.imgroupkiosklauncher

/**
 * data holds the access unit in Annex-B form, each NAL unit behind a start code.
 */
class H264Frame(
    val data: ByteArray,
    val presentationTimeUs: Long,
    val isKeyFrame: Boolean
)
