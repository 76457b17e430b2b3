/*
 * Emits an Info step only after the running byte total has grown by at least 256 KB since the last
 * report.
 */
package com.pridazo.sender.streaming

import kotlin.jvm.internal.Ref

// 每 ~256KB 报一次进度
internal class StreamAudioProgressLogger(
    private val lastLoggedKB: Ref.LongRef,
    private val onStep: (AirplayStreamSession.Step) -> Unit
) : (Long) -> Unit {
    override fun invoke(bytes: Long) {
        val kb = bytes / 1024
        // Starting from 0, a total of 300 KB reports and stores 300, and the next report comes at
        // 556 KB or more.
        if (kb - lastLoggedKB.element >= 256) {
            lastLoggedKB.element = kb
            onStep(AirplayStreamSession.Step.Info("   ...已推 ${kb}KB"))
        }
    }
}
