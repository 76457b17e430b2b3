package com.pridazo.demo.ui

import android.content.Context
import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.api.DeviceType
import com.pridazo.sender.capture.SystemAudioCapture

// Streams captured audio directly to a Sonos device, using the given control URL.
internal fun startSonosDirectAudio(app: Context, cc: SystemAudioCapture, device: AirDevice, sonosCtl: String, gen: Int) {
    // Forces SONOS type and uses sonosCtl as the AVT URL; unlike the plain path, transportTerminal
    // is true.
    CastEngine.startUpnpLiveAudioStream(app, cc, device.copy(type = DeviceType.SONOS, controlUrl = sonosCtl), gen, transportTerminal = true)
}
