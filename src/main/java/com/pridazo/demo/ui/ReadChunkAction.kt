package com.pridazo.demo.ui

import com.pridazo.sender.capture.SystemAudioCapture

/**
 * Reads the next PCM chunk from the capture and feeds it to the level meters.
 */
internal class ReadChunkAction(private val cc: SystemAudioCapture) : () -> ByteArray? {
    /**
     * A null chunk skips the meter update and is returned as null.
     */
    override fun invoke(): ByteArray? = cc.readChunk(1408)?.also(CastEngine::updateMeters)
}
