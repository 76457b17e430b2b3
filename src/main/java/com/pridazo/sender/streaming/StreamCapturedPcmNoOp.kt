package com.pridazo.sender.streaming

import kotlin.jvm.internal.Lambda

// 内录播放用的空回调
internal class StreamCapturedPcmNoOp() : Lambda<Unit>(0), () -> Unit {
    /**
     * This does nothing and holds no state, so the single INSTANCE is reused.
     */
    override fun invoke() {
        return
    }

    companion object {
        val INSTANCE = StreamCapturedPcmNoOp()
    }
}
