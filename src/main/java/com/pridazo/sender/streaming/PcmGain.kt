package com.pridazo.sender.streaming

/** Scales the first [len] bytes of 16-bit little-endian PCM by [gain] in place, clipping at full scale. */
fun scalePcm16(pcm: ByteArray, len: Int, gain: Float) {
    if (gain == 1f) return
    var i = 0
    while (i + 1 < len) {
        val v = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xff)).toShort().toInt()
        val s = (v * gain).toInt().coerceIn(-32768, 32767)
        pcm[i] = s.toByte()
        pcm[i + 1] = (s shr 8).toByte()
        i += 2
    }
}
