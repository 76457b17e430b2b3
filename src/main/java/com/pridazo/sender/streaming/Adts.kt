/*
 * Builds the 7-byte ADTS header without CRC that AacStreamEncoder puts before each raw AAC frame.
 * It packs the sampling-rate index, channel configuration and total frame length into fixed bit
 * positions.
 */
package com.pridazo.sender.streaming

/**
 * ADTS 7 字节头（不带 CRC）：
 *   syncword 0xFFF, ID=1, layer=00, protection_absent=1,
 *   profile=01(AAC LC), freqIdx, channel(3), frameLen(13), buffer_fullness=0x7FF, raw_blocks=0.
 */
private val SAMPLE_RATE_INDEX =
    intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

/**
 * Any rate not in the table falls back to index 4, the 44100 entry.
 */
private fun freqIndex(sampleRate: Int): Int = SAMPLE_RATE_INDEX.indexOf(sampleRate).let { if (it < 0) 4 else it }

fun adtsHeader(sampleRate: Int, channels: Int, aacFrameLen: Int): ByteArray {
    val fIdx = freqIndex(sampleRate)
    val chIdx = channels and 0x7
    // The length field counts header plus payload. A 100-byte frame gives 107, which becomes byte
    // 4 = 13 and byte 5 = 0x7F.
    val frameLen = aacFrameLen + 7
    return byteArrayOf(
        0xFF.toByte(),
        0xF1.toByte(),  // FFF + ID=1 + layer=00 + protect=1
        ((1 shl 6) or ((fIdx and 0xF) shl 2) or ((chIdx shr 2) and 0x1)).toByte(),
        (((chIdx and 0x3) shl 6) or ((frameLen shr 11) and 0x3)).toByte(),
        ((frameLen shr 3) and 0xFF).toByte(),
        ((((frameLen and 0x7) shl 5) or 0x1F)).toByte(),
        0xFC.toByte()
    )
}
