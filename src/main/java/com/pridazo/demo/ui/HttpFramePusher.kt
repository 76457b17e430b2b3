package com.pridazo.demo.ui

import com.pridazo.sender.streaming.LiveAudioHttpServer

/**
 * Frame callback for the HTTP stream encoder: forwards each encoded frame to the
 * [LiveAudioHttpServer]. The timestamp is not used.
 */
internal class HttpFramePusher(
    private val server: LiveAudioHttpServer
) : (ByteArray, Long) -> Unit {
    override fun invoke(frame: ByteArray, @Suppress("UNUSED_PARAMETER") ptsUs: Long) {
        // Frames go to the server in the order the encoder delivers them.
        server.push(frame)
    }
}
