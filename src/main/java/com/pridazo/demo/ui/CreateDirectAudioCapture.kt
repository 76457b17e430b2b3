/*
 * Builds a SystemAudioCapture, starts it in the chosen mode, and returns it only when starting
 * succeeded, otherwise null.
 */
package com.pridazo.demo.ui

import android.content.Context
import android.media.AudioManager

import com.pridazo.sender.capture.SystemAudioCapture

suspend fun createDirectAudioCapture(mode: SystemAudioCapture.CaptureMode, app: Context): SystemAudioCapture? {
    val cap = SystemAudioCapture()
    val ok = when (mode) {
        SystemAudioCapture.CaptureMode.SUBMIX -> {
            val opened = cap.startSubmix()
            if (opened) {
                // Volume adjustment is best effort: runCatching swallows any failure, so the
                // opened capture is still returned.
                runCatching {
                    val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                    // Integer division: max 15 gives 13; coerceAtLeast(1) stops max 1 from giving
                    // 0.
                    val target = (max * 9 / 10).coerceAtLeast(1)
                    // Volume is only ever raised, never lowered.
                    if (cur < target) {
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
                    }
                }
            }
            opened
        }
        SystemAudioCapture.CaptureMode.MIC -> cap.startMic()
        // Playback capture is not started on this path, so this mode yields no capture.
        SystemAudioCapture.CaptureMode.PLAYBACK_CAPTURE -> false
    }
    return if (ok) cap else null
}
