package com.pridazo.demo.ui

import android.content.Context
import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.capture.SystemAudioCapture

// Streams captured audio directly to a generic UPnP/DLNA device.
internal fun startPlainDirectAudio(app: Context, cc: SystemAudioCapture, device: AirDevice, gen: Int) {
    // The device goes through as given, with transportTerminal false, unlike the Sonos path.
    CastEngine.startUpnpLiveAudioStream(app, cc, device, gen, transportTerminal = false)
}
