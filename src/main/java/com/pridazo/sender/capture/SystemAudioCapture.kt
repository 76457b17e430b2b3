package com.pridazo.sender.capture

import android.media.projection.MediaProjection

/** Captures the phone's sound as 16-bit little-endian stereo PCM at 44.1 kHz. */
class SystemAudioCapture {
    enum class CaptureMode { SUBMIX, MIC, PLAYBACK_CAPTURE }

    /** Playback capture through the projection (API 29+). */
    fun start(projection: MediaProjection): Boolean = throw NotImplementedError("issue 6: playback capture")

    fun startSubmix(): Boolean = throw NotImplementedError("issue 6: submix capture")

    fun startMic(): Boolean = throw NotImplementedError("issue 6: mic capture")

    /** Blocks for up to [maxBytes] bytes; null once capture has ended, empty when nothing came. */
    fun readChunk(maxBytes: Int): ByteArray? = throw NotImplementedError("issue 6: capture read")

    fun flushStaleBuffer(): Unit = throw NotImplementedError("issue 6: capture flush")

    fun stop(): Unit = throw NotImplementedError("issue 6: capture stop")
}
