/*
 * Maps receiver status callbacks onto CastEngine video state and ends the current session when the
 * receiver reports it stopped.
 */
package com.pridazo.demo.ui

import com.pridazo.sender.streaming.BPlist
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * `/callback` 状态回调闭包：解开两层 BPlist 包裹的播放状态，更新暂停标志、进度与时长；
 * 对端报 stopped 且仍是本会话时记下结束提示并取消会话任务。解析中的异常一律吞掉。
 */
internal class VideoStatusCallback(
    private val scope: CoroutineScope,
    private val gen: Int,
    private val endMsg: Ref.ObjectRef<String?>,
) : (String, ByteArray) -> Unit {
    /**
     * The path is ignored; only the body is parsed.
     */
    override fun invoke(_path: String, body: ByteArray): Unit {
        runCatching {
        // Any unexpected shape returns early and leaves all state untouched.
        val top = BPlist.decode(body) as? Map<*, *> ?: return@runCatching
        val data = ((top["params"] as? Map<*, *>)?.get("data") as? ByteArray) ?: return@runCatching
        val p = BPlist.decode(data) as? Map<*, *> ?: return@runCatching
        // CMTime = 嵌套时间结构 {value, timescale} → value/timescale=秒；非集合、缺值或 timescale ≤ 0 → null。
        fun cmtime(o: Any?): Double? { val m = o as? Map<*, *> ?: return null; val v = (m["value"] as? Number)?.toDouble() ?: return null
            // Example: value 90000 with timescale 600 gives 150.0 seconds.
            val t = (m["timescale"] as? Number)?.toDouble() ?: return null; return if (t > 0) v / t else null }
        (p["params"] as? Map<*, *>)?.let { q ->
            if (q["playbackState"] == "playing") CastEngine.videoPaused.value = false
            (q["rate"] as? Number)?.let { CastEngine.videoPaused.value = it.toDouble() == 0.0 }
            cmtime(q["position"])?.let { CastEngine.videoPos.value = it }
            cmtime(q["duration"])?.let { CastEngine.videoDur.value = it }
        }
        // This notification branch runs last, so its name wins over rate from the params block.
        if (p["type"] == "playbackState") when (val st = p["name"]) {
            "playing" -> CastEngine.videoPaused.value = false
            "paused" -> CastEngine.videoPaused.value = true
            "stopped" -> if (CastEngine.casting && gen == CastEngine.sessionGen) {
                // reason 为 ended 视为正常播完，其余视为 TV 断开
                endMsg.element = if (p["reason"] == "ended") L10n.s.playFinished else L10n.s.tvDisconnected
                // endMsg is already written when the cancel lands, so cancellation code can read
                // it.
                CastEngine.sessionJob?.cancel()
            }
        }
        }
    }
}
