// Stand-in written for the missing H264Frame: one encoded access unit as ScreenStreamManager builds it.
package eu.dorretix.imgroupkiosklauncher

/**
 * data holds the access unit in Annex-B form, each NAL unit behind a start code.
 */
class H264Frame(
    val data: ByteArray,
    val presentationTimeUs: Long,
    val isKeyFrame: Boolean
)
