package com.pridazo.demo.ui

import com.pridazo.sender.streaming.HlsLiveServer

/** Forwards SPS/PPS to the HLS live server. */
internal class VideoConfigForwarder(private val hls: HlsLiveServer) : (ByteArray, ByteArray) -> Unit {
    override fun invoke(s: ByteArray, p: ByteArray) {
        // Order matters: SPS goes first, PPS second.
        hls.setVideoConfig(s, p)
    }
}
