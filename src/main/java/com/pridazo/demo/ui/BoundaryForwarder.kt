package com.pridazo.demo.ui

import com.pridazo.sender.streaming.HlsLiveServer

/** Forwards segment boundaries to the HLS live server. */
internal class BoundaryForwarder(private val hls: HlsLiveServer) : (Long) -> Unit {
    override fun invoke(nowUs: Long) {
        // The microsecond timestamp is passed through unchanged.
        hls.boundary(nowUs)
    }
}
