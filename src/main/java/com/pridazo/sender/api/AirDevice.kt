package com.pridazo.sender.api

/**
 * A receiver found on the LAN: an AirPlay receiver or HomePod, a Sonos speaker or a DLNA renderer.
 * [controlUrl] is the renderer's AVTransport control URL, null where there is none (AirPlay);
 * [port] is an AirPlay receiver's RTSP port.
 */
data class AirDevice(
    val id: String,
    val name: String,
    val host: String,
    val type: DeviceType,
    val controlUrl: String? = null,
    val port: Int = 0,
)
