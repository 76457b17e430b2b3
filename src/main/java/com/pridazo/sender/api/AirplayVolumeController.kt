package com.pridazo.sender.api

import com.pridazo.sender.streaming.AirplayStreamSession

/** Volume of an AirPlay audio session, set on the receiver with RTSP SET_PARAMETER (dB, -144 mutes). */
class AirplayVolumeController(private val session: AirplayStreamSession) : VolumeController {
    override fun setVolume(pct: Int): Boolean = runCatching {
        val db = if (pct <= 0) -144f else -30f + 30f * pct.coerceAtMost(100) / 100
        session.rtsp("SET_PARAMETER", "volume: %.6f\r\n".format(java.util.Locale.ROOT, db).toByteArray(), "Content-Type" to "text/parameters")
    }.isSuccess
}
