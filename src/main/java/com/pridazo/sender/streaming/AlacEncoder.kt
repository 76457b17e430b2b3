package com.pridazo.sender.streaming

/**
 * Encodes 16-bit PCM frames as ALAC frames of the uncompressed ("escape") kind: the element header,
 * the sample count, then the samples verbatim, big-endian and interleaved.
 */
class AlacEncoder(private val channels: Int) {
    /** One ALAC frame of the little-endian PCM [pcm]. */
    fun encode(pcm: ByteArray): ByteArray {
        val samples = pcm.size / 2
        val out = BitWriter(samples * 2 + 12)
        out.put(channels - 1, 3)   // element: 0 a single channel, 1 a channel pair
        out.put(0, 4)              // element instance
        out.put(0, 12)             // unused
        out.put(1, 1)              // the frame says its sample count
        out.put(0, 2)              // no shifted-out low bytes
        out.put(1, 1)              // not compressed
        out.put(samples / channels, 32)
        for (i in 0 until samples) out.put(((pcm[2 * i + 1].toInt() and 0xff) shl 8) or (pcm[2 * i].toInt() and 0xff), 16)
        out.put(7, 3)              // end of the frame
        return out.bytes()
    }

    private class BitWriter(size: Int) {
        private val buf = ByteArray(size)
        private var bit = 0

        fun put(value: Int, bits: Int) {
            for (i in bits - 1 downTo 0) {
                if ((value ushr i) and 1 == 1) buf[bit shr 3] = (buf[bit shr 3].toInt() or (0x80 ushr (bit and 7))).toByte()
                bit++
            }
        }

        fun bytes(): ByteArray = buf.copyOf((bit + 7) shr 3)
    }
}
