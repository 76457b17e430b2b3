package com.pridazo.demo.ui

import com.pridazo.sender.streaming.HlsLiveServer

/** Forwards video frames to the HLS live server. */
internal class VideoFrameForwarder(private val hls: HlsLiveServer) : (ByteArray, Long, Boolean) -> Unit {
    override fun invoke(a: ByteArray, b: Long, c: Boolean) {
        // All three arguments pass through unchanged, in the same order.
        hls.acceptVideoFrame(a, b, c)
    }
}
