package com.pridazo.demo.ui

import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.api.DeviceListener

class SimpleDiscoveryListener : DeviceListener {
    override fun onDeviceFound(device: AirDevice) {
        val devices = CastEngine.devices
        // A re-found device replaces its entry by id instead of duplicating it.
        val idx = devices.indexOfFirst { it.id == device.id }
        if (idx >= 0) devices[idx] = device else devices.add(device)
        // Select the first castable device if nothing is selected and no cast is running.
        if (CastEngine.selected.value == null && !CastEngine.casting && CastEngine.isCastable(device)) CastEngine.selected.value = device
    }
    /**
     * The selection is left untouched even if it was the lost device.
     */
    override fun onDeviceLost(device: AirDevice) { CastEngine.devices.removeAll { it.id == device.id } }
    override fun onDiscoveryFailed(reason: String) { /* silent */ }
}
