package com.pridazo.sender.api

import com.pridazo.sender.streaming.AirplayStreamSession

/** Volume of an AirPlay audio session, set on the receiver over RTSP. */
class AirplayVolumeController(private val session: AirplayStreamSession) : VolumeController {
    override fun setVolume(pct: Int): Boolean = throw NotImplementedError("issue 7: AirPlay volume")
}
