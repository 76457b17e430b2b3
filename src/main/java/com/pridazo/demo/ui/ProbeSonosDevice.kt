package com.pridazo.demo.ui

import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.dlna.probeSonosWithReason

/** Probes the device's host as a Sonos player. */
suspend fun probeSonosDevice(device: AirDevice): Pair<String?, String> = probeSonosWithReason(device.host, 3000, 3000)
