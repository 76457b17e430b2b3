/*
 * Progress callback that ignores every byte count, so captured-PCM streaming reports no per-chunk
 * progress.
 */
package com.pridazo.sender.streaming


// 内录播放不做逐块进度上报
internal class StreamCapturedPcmProgressNoOp() : (Long) -> Unit {
    override fun invoke(bytes: Long) {
        return
    }

    companion object {
        val INSTANCE = StreamCapturedPcmProgressNoOp()
    }
}
