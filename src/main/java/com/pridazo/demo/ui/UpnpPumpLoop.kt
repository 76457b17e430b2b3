/*
 * Blocking loop on the invoking thread that moves captured PCM to the live HTTP stream.
 */
package com.pridazo.demo.ui

import android.util.Log
import com.pridazo.sender.api.GainVolumeController
import com.pridazo.sender.capture.SystemAudioCapture
import com.pridazo.sender.streaming.AacStreamEncoder
import com.pridazo.sender.streaming.LiveAudioHttpServer
import com.pridazo.sender.streaming.scalePcm16
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * 系统内音源 UPnP 直播的泵。同线程顺序为：读块 → 电平表 → 音量缩放(gainCtl) → WAV 时直推 server，
 * 否则交给 AAC 编码器。
 */
internal class UpnpPumpLoop(
    private val pumpStop: AtomicBoolean,
    private val gen: Int,
    private val cc: SystemAudioCapture,
    private val gainCtl: GainVolumeController?,
    private val wav: Boolean,
    private val server: LiveAudioHttpServer,
    private val enc: Ref.ObjectRef<AacStreamEncoder?>,
) : () -> Unit {
    // pumpStop 置位、投射结束或会话代号变化时退出；readChunk 返回 null 时同样退出。
    override fun invoke(): Unit = try {
        // gen ties this pump to one session, so a newer session stops it even while casting stays
        // true.
        while (!pumpStop.get() && CastEngine.casting && gen == CastEngine.sessionGen) {
            val bs = cc.readChunk(4096) ?: break
            if (bs.isEmpty()) continue
            CastEngine.updateMeters(bs)
            // Meters see the raw level; scaling then rewrites bs in place.
            gainCtl?.let { scalePcm16(bs, bs.size, it.gain) }
            // enc is read through the Ref on each pass; a null encoder drops non-WAV chunks.
            if (wav) server.push(bs) else enc.element?.encode(bs)
        }
    } catch (e: Throwable) {
        // Any exception ends the pump with a warning and is never propagated.
        Log.w("CastEngine", "sonos pump exit: ${e.javaClass.simpleName}:${e.message}"); Unit }
}
