package com.pridazo.demo.ui

import android.util.Log
import com.pridazo.sender.api.GainVolumeController
import com.pridazo.sender.capture.SystemAudioCapture
import com.pridazo.sender.streaming.AacStreamEncoder
import com.pridazo.sender.streaming.scalePcm16

/**
 * Pump task for the HTTP/AAC sender path.
 *
 * Reads PCM chunks from [capture], updates the meters, scales them by [gainController]'s gain
 * and feeds them to [encoder], until the session stops or capture ends. Any error ends the
 * pump and is logged.
 */
internal class HttpStreamPump(
    private val gen: Int,
    private val capture: SystemAudioCapture,
    private val gainController: GainVolumeController,
    private val encoder: AacStreamEncoder
) : () -> Unit {
    override operator fun invoke() {
        try {
            // Rechecked on every chunk, so a stop or a newer session ends the pump after the
            // current read.
            while (CastEngine.casting && gen == CastEngine.sessionGen) {
                // A null chunk means capture has ended; an empty chunk is skipped and the loop
                // reads again.
                val pcm = capture.readChunk(4096) ?: break
                if (pcm.isNotEmpty()) {
                    // Meters are fed before gain scaling, so they show the captured level, not the
                    // adjusted one.
                    CastEngine.updateMeters(pcm)
                    scalePcm16(pcm, pcm.size, gainController.gain)
                    encoder.encode(pcm)
                }
            }
        } catch (e: Throwable) {
            Log.w("CastEngine", "http stream pump exit: ${e.message}")
        }
    }
}
