/*
 * Cancellation check for captured-PCM streaming that always answers false, used through INSTANCE.
 */
package com.pridazo.sender.streaming


// 内录 PCM 推流的取消判断：恒 false
internal class StreamCapturedPcmIsCancelled() : () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }

    companion object {
        val INSTANCE = StreamCapturedPcmIsCancelled()
    }
}
