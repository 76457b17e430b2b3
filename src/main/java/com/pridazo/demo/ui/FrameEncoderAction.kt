/*
 * Adapts a frame callback so each frame is pushed straight to the live HTTP audio server.
 */
package com.pridazo.demo.ui

import com.pridazo.sender.streaming.LiveAudioHttpServer

internal class FrameEncoderAction(private val server: LiveAudioHttpServer) : (ByteArray, Long) -> Unit {
    override fun invoke(frame: ByteArray, timestamp: Long) {
        server.push(frame)
    }
}
