package eu.dorretix.imgroupkiosklauncher

import java.security.SecureRandom

/**
 * Each NAL unit that fits goes out as one packet, larger ones as FU-A fragments. The sequence
 * number runs on across frames and the marker bit is set on the last packet of each frame.
 */
class H264RtpPacketizer {
    private val random = SecureRandom()
    private val ssrc = random.nextInt()
    private var sequenceNumber = random.nextInt(0x10000)

    fun packetize(frame: H264Frame): List<ByteArray> {
        val timestamp = (frame.presentationTimeUs * RTP_CLOCK_RATE / 1_000_000L).toInt()
        val payloads = mutableListOf<ByteArray>()
        splitNalUnits(frame.data).forEach { nalUnit ->
            if (nalUnit.size <= MAX_PAYLOAD_SIZE) {
                payloads += nalUnit
            } else {
                payloads += fragment(nalUnit)
            }
        }
        return payloads.mapIndexed { index, payload ->
            createPacket(payload, timestamp, marker = index == payloads.lastIndex)
        }
    }

    /**
     * The NAL header is left out of the fragments; its F and NRI bits go into the FU indicator and
     * its type into every FU header.
     */
    private fun fragment(nalUnit: ByteArray): List<ByteArray> {
        val header = nalUnit[0].toInt() and 0xff
        val indicator = (header and 0xe0) or FU_A_TYPE
        val type = header and 0x1f
        val chunkSize = MAX_PAYLOAD_SIZE - 2
        val fragments = mutableListOf<ByteArray>()
        var offset = 1
        while (offset < nalUnit.size) {
            val end = minOf(offset + chunkSize, nalUnit.size)
            var fuHeader = type
            if (offset == 1) {
                fuHeader = fuHeader or 0x80
            }
            if (end == nalUnit.size) {
                fuHeader = fuHeader or 0x40
            }
            val fragment = ByteArray(2 + end - offset)
            fragment[0] = indicator.toByte()
            fragment[1] = fuHeader.toByte()
            System.arraycopy(nalUnit, offset, fragment, 2, end - offset)
            fragments += fragment
            offset = end
        }
        return fragments
    }

    private fun createPacket(payload: ByteArray, timestamp: Int, marker: Boolean): ByteArray {
        val packet = ByteArray(RTP_HEADER_SIZE + payload.size)
        packet[0] = 0x80.toByte()
        packet[1] = ((if (marker) 0x80 else 0) or PAYLOAD_TYPE).toByte()
        packet[2] = (sequenceNumber ushr 8).toByte()
        packet[3] = sequenceNumber.toByte()
        packet[4] = (timestamp ushr 24).toByte()
        packet[5] = (timestamp ushr 16).toByte()
        packet[6] = (timestamp ushr 8).toByte()
        packet[7] = timestamp.toByte()
        packet[8] = (ssrc ushr 24).toByte()
        packet[9] = (ssrc ushr 16).toByte()
        packet[10] = (ssrc ushr 8).toByte()
        packet[11] = ssrc.toByte()
        System.arraycopy(payload, 0, packet, RTP_HEADER_SIZE, payload.size)
        sequenceNumber = (sequenceNumber + 1) and 0xffff
        return packet
    }

    companion object {
        private const val MAX_PAYLOAD_SIZE = 1400
        private const val RTP_HEADER_SIZE = 12
        private const val PAYLOAD_TYPE = 96
        private const val RTP_CLOCK_RATE = 90_000L
        private const val FU_A_TYPE = 28

        /**
         * Splits Annex-B data at its 3- and 4-byte start codes, dropping empty units. Data without
         * any start code is taken as one NAL unit.
         */
        internal fun splitNalUnits(data: ByteArray): List<ByteArray> {
            val starts = mutableListOf<Pair<Int, Int>>()
            var index = 0
            while (index <= data.size - 3) {
                val prefixLength = when {
                    index <= data.size - 4 && data[index] == 0.toByte() && data[index + 1] == 0.toByte() &&
                        data[index + 2] == 0.toByte() && data[index + 3] == 1.toByte() -> 4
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
                return if (data.isEmpty()) emptyList() else listOf(data)
            }
            return starts.mapIndexedNotNull { position, start ->
                val begin = start.first + start.second
                val end = if (position < starts.lastIndex) starts[position + 1].first else data.size
                if (end > begin) data.copyOfRange(begin, end) else null
            }
        }
    }
}
