package com.pridazo.demo.ui

import com.pridazo.sender.streaming.HlsLiveServer

/** Forwards packets to the HLS live server. */
private class HlsPacketForwarder(private val hls: HlsLiveServer) : (ByteArray) -> Boolean {
    override fun invoke(p: ByteArray): Boolean {
        // Always reports success, whatever acceptPacket does with the packet.
        hls.acceptPacket(p); return true
    }
}
