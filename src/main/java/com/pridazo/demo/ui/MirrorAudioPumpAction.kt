package com.pridazo.demo.ui

import android.util.Log

import com.pridazo.sender.capture.SystemAudioCapture
import com.pridazo.sender.streaming.AacStreamEncoder

/** Blocking pump: chunk = cap.readChunk(4096) → aenc.encode. Exits when
 *  casting stops, sessionGen moves on or readChunk() returns null. Errors
 *  are logged, not rethrown. */
internal class MirrorAudioPumpAction(
    private val gen: Int,
    private val cap: SystemAudioCapture,
    private val aenc: AacStreamEncoder,
) : () -> Unit {
    override fun invoke() = pump()

    private fun pump() {
        try {
        // Rechecked before every read, so a stop or a newer session ends the pump within one
        // chunk.
        while (CastEngine.casting && gen == CastEngine.sessionGen) {
            val chunk = cap.readChunk(4096) ?: return
            // Empty chunks are not passed to the encoder.
            if (chunk.isNotEmpty()) aenc.encode(chunk)
        }
    } catch (t: Throwable) {
        // Catches Throwable, so the pump thread ends quietly instead of crashing.
        Log.w("CastEngine", "mirror audio pump exit: ${t.message}")
    }
    }
}
