package com.pridazo.demo.ui

import com.pridazo.sender.streaming.HlsLiveServer

/** Forwards audio frames to the HLS live server. */
internal class AudioFrameForwarder(private val hls: HlsLiveServer) : (ByteArray, Long) -> Unit {
    override fun invoke(a: ByteArray, b: Long) {
        // Both arguments pass through unchanged, in the same order.
        hls.acceptAudioFrame(a, b)
    }
}
