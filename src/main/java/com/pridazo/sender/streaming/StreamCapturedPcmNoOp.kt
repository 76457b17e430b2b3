/*
 * Callback with no arguments that does nothing for captured-audio playback, shared as INSTANCE.
 */
package com.pridazo.sender.streaming


// 内录播放用的空回调
internal class StreamCapturedPcmNoOp() : () -> Unit {
    override fun invoke() {
        return
    }

    companion object {
        val INSTANCE = StreamCapturedPcmNoOp()
    }
}
