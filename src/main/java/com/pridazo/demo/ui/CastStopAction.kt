/*
 * A function-typed stop callback covering both cast paths.
 */
package com.pridazo.demo.ui

import com.pridazo.sender.dlna.DlnaController
import com.pridazo.sender.streaming.AirplayVideoController

/** 依次停止 AirPlay 视频与 DLNA 控制端，各自吞掉异常，为 null 的一路直接跳过。 */
internal class CastStopAction(private val v: AirplayVideoController?, private val d: DlnaController?) : () -> Unit {
    /**
     * Two separate runCatching blocks mean an AirPlay failure never prevents the DLNA stop.
     */
    override fun invoke(): Unit { runCatching { v?.stop() }; runCatching { d?.stop() } }
}
