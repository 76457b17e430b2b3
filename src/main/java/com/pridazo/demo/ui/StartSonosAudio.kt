package com.pridazo.demo.ui

import android.content.Context
import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.api.DeviceType
import com.pridazo.sender.capture.SystemAudioCapture

/** Starts the live audio stream to the device treated as a Sonos with the given control URL. */
suspend fun startSonosAudio(app: Context, capture: SystemAudioCapture, device: AirDevice, sonosCtl: String, gen: Int) {
    // Only the copy gets the SONOS type and the control URL; the caller's device keeps its own
    // values.
    CastEngine.startUpnpLiveAudioStream(
        app, capture, device.copy(type = DeviceType.SONOS, controlUrl = sonosCtl), gen, transportTerminal = true
    )
}
