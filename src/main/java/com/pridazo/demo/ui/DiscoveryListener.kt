package com.pridazo.demo.ui

import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.api.DeviceListener
import com.pridazo.sender.api.DeviceType

class DiscoveryListener : DeviceListener {
    override fun onDeviceFound(device: AirDevice) {
        val devices = CastEngine.devices
        // Matching by id replaces a re-announced device in place, keeping list order.
        val idx = devices.indexOfFirst { it.id == device.id }
        if (idx >= 0) devices[idx] = device else devices.add(device)
        // Auto-select the first castable device when nothing is selected yet;
        // a HOMEPOD replaces any non-HOMEPOD selection.
        if (CastEngine.casting) return // never change the selection during an active cast
        when {
            CastEngine.selected.value == null && CastEngine.isCastable(device) -> CastEngine.selected.value = device
            // With no selection, a HOMEPOD is picked here even when isCastable rejects it.
            CastEngine.selected.value?.type != DeviceType.HOMEPOD && device.type == DeviceType.HOMEPOD -> CastEngine.selected.value = device
        }
    }
    override fun onDeviceLost(device: AirDevice) {
        // Removal matches by name, so every entry sharing that name goes.
        CastEngine.devices.removeAll { it.name == device.name }
        if (CastEngine.selected.value?.name == device.name) CastEngine.selected.value = null
    }
    override fun onDiscoveryFailed(reason: String) { CastEngine.statusLine.value = L10n.s.discoverFail + reason }
}
