package com.pridazo.sender.api

/** Receives what device discovery finds and loses. */
interface DeviceListener {
    fun onDeviceFound(device: AirDevice)
    fun onDeviceLost(device: AirDevice)
    fun onDiscoveryFailed(reason: String)
}
