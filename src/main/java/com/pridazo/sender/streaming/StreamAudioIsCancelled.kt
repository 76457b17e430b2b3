/*
 * Cancellation check that always answers false, shared through its single INSTANCE.
 */
package com.pridazo.sender.streaming


// 默认的取消判断：恒 false
internal class StreamAudioIsCancelled() : () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }

    companion object {
        val INSTANCE = StreamAudioIsCancelled()
    }
}
