package com.pridazo.demo.ui

import com.pridazo.sender.streaming.LiveAudioHttpServer

/** Forwards packets to the live audio HTTP server. */
private class AudioPacketForwarder(private val srv: LiveAudioHttpServer?) : (ByteArray) -> Boolean {
    override fun invoke(p: ByteArray): Boolean {
        // Throws if srv is null; push's result becomes the return value.
        return srv!!.push(p)
    }
}
