/*
 * Polls a DLNA controller and publishes its state to CastEngine.activeCodec while the session
 * lasts.
 */
package com.pridazo.demo.ui

import com.pridazo.sender.dlna.DlnaController
import com.pridazo.sender.streaming.LiveAudioHttpServer

/**
 * Refreshes the status line every 3 seconds while this DLNA session is current.
 */
internal class LiveStatusLoop(
    private val gen: Int,
    private val controller: DlnaController,
    private val fmtLabel: String,
    private val server: LiveAudioHttpServer,
    private val localIp: String,
    private val port: Int,
) : () -> Unit {
    override fun invoke() {
        // Stops once casting ends, the session number changes, or CastEngine holds another
        // controller instance.
        while (CastEngine.casting && gen == CastEngine.sessionGen && CastEngine.dlnaCtl === controller) {
            CastEngine.activeCodec.value = "$fmtLabel｜S:${controller.getTransportInfo() ?: "?"}｜c=${server.connections}｜$localIp:$port"
            // Interruption is swallowed, so only the loop condition ends the loop.
            runCatching { Thread.sleep(3_000) }
        }
    }
}
