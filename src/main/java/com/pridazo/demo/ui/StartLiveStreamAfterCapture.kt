/*
 * Starts CastEngine's UPnP live audio stream for an already started capture, passing false as its
 * final flag.
 */
package com.pridazo.demo.ui

import android.content.Context

import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.capture.SystemAudioCapture

internal suspend fun startLiveStreamAfterCapture(
    app: Context,
    cc: SystemAudioCapture,
    device: AirDevice,
    gen: Int,
) {
    CastEngine.startUpnpLiveAudioStream(app, cc, device, gen, false)
}
