package com.pridazo.demo.ui

import com.pridazo.sender.capture.SystemAudioCapture

/**
 * Drops buffered capture data that has gone stale.
 */
internal class FlushStaleBufferAction(private val cc: SystemAudioCapture) : () -> Unit {
    /**
     * Used as the flush callback passed to streamCapturedPcm in streamSystemAudio.
     */
    override fun invoke() {
        cc.flushStaleBuffer()
    }
}
