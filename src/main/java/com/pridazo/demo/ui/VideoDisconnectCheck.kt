/*
 * Callback fixed to one session's gen.
 */
package com.pridazo.demo.ui


/**
 * 链路中断检测闭包。只有「仍在投射 && gen 未变」才报 TV 下线并取消当前会话任务。
 */
internal class VideoDisconnectCheck(
    private val gen: Int,
) : () -> Unit {
    override fun invoke() {
        // A stale callback from an earlier session does nothing.
        if (CastEngine.casting && gen == CastEngine.sessionGen) { CastEngine.fail(L10n.s.tvDisconnected, gen); CastEngine.sessionJob?.cancel() }
    }
}
