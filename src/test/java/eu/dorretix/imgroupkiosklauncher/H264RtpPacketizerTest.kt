/*
 * Checks the bytes of the RTP packets that H264RtpPacketizer makes from H264Frame data. Helpers
 * read the 12-byte header fields and build NAL units with a chosen header byte. One test covers
 * whole NAL units split on 3- and 4-byte start codes, marker, timestamp, sequence and SSRC across
 * frames. The other covers FU-A fragmentation and its reassembly.
 */
package eu.dorretix.imgroupkiosklauncher

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** Issue 11: RFC 6184 packets for one session. */
class H264RtpPacketizerTest {
    /**
     * The sequence number is bytes 2–3, big-endian. The marker is the top bit of byte 1.
     */
    private fun sequence(packet: ByteArray) = (packet[2].toInt() and 0xff shl 8) or (packet[3].toInt() and 0xff)
    private fun marker(packet: ByteArray) = packet[1].toInt() and 0x80 != 0
    private fun int32(packet: ByteArray, at: Int) = (at until at + 4).fold(0) { value, i -> value shl 8 or (packet[i].toInt() and 0xff) }
    /**
     * Payload starts after the fixed 12-byte header, since these packets carry no CSRC list.
     */
    private fun payload(packet: ByteArray) = packet.copyOfRange(12, packet.size)
    /**
     * Byte 0 is the NAL header; the remaining bytes are filler.
     */
    private fun nal(header: Int, size: Int) = ByteArray(size) { if (it == 0) header.toByte() else (it * 7).toByte() }

    @Test
    fun smallNalUnitsGoOutWholeAndTheMarkerEndsTheFrame() {
        val packetizer = H264RtpPacketizer()
        val sps = nal(0x67, 10)
        val slice = nal(0x65, 1400)
        // A 4-byte and a 3-byte start code.
        val frame = H264Frame(byteArrayOf(0, 0, 0, 1) + sps + byteArrayOf(0, 0, 1) + slice, 2_000_000, true)
        val packets = packetizer.packetize(frame)
        assertEquals(2, packets.size)
        assertArrayEquals(sps, payload(packets[0]))
        assertArrayEquals(slice, payload(packets[1]))
        assertEquals(listOf(false, true), packets.map(::marker))
        packets.forEach { packet ->
            assertEquals(0x80, packet[0].toInt() and 0xff)
            assertEquals(96, packet[1].toInt() and 0x7f)
            // The timestamp is on a 90 kHz clock: 2,000,000 × 90,000 / 1,000,000 = 180,000, and
            // 2,040,000 gives 183,600.
            assertEquals(180_000, int32(packet, 4))
            assertEquals(int32(packets[0], 8), int32(packet, 8))
        }
        // The sequence number runs on into the next frame; the SSRC stays.
        val next = packetizer.packetize(H264Frame(byteArrayOf(0, 0, 1) + nal(0x41, 20), 2_040_000, false)).single()
        // Masking the difference with 0xffff keeps the check valid when the sequence wraps past
        // 65535.
        assertEquals(listOf(1, 2), listOf(packets[1], next).map { (sequence(it) - sequence(packets[0])) and 0xffff })
        assertEquals(183_600, int32(next, 4))
        assertEquals(int32(packets[0], 8), int32(next, 8))
        assertEquals(true, marker(next))
    }

    @Test
    fun largeNalUnitIsSplitIntoFuAFragments() {
        val slice = nal(0x65, 3000)
        val packets = H264RtpPacketizer().packetize(H264Frame(byteArrayOf(0, 0, 0, 1) + slice, 0, true))
        assertEquals(3, packets.size)
        // 1412 is the 12-byte header plus 1400 bytes of payload.
        packets.forEach { assertEquals(true, it.size <= 1412) }
        // FU indicator: F and NRI of the NAL header, type 28; FU header: start, end and the NAL type.
        assertEquals(listOf(0x7c, 0x7c, 0x7c), packets.map { it[12].toInt() and 0xff })
        assertEquals(listOf(0x85, 0x05, 0x45), packets.map { it[13].toInt() and 0xff })
        assertEquals(listOf(false, false, true), packets.map(::marker))
        assertEquals(listOf(1, 2), packets.drop(1).map { (sequence(it) - sequence(packets[0])) and 0xffff })
        // Fragments drop the original NAL header, so reassembly starts from it and appends each
        // packet from byte 14 on.
        val reassembled = packets.fold(byteArrayOf(slice[0])) { data, packet -> data + packet.copyOfRange(14, packet.size) }
        assertArrayEquals(slice, reassembled)
    }
}
