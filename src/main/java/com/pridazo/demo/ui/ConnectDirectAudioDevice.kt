/*
 * Opens a direct audio connection to a device through CastEngine.connect.
 */
package com.pridazo.demo.ui

import android.content.Context

import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.streaming.AirplayStreamSession

suspend fun connectDirectAudioDevice(app: Context, device: AirDevice, targetLatFrames: Long): Pair<AirplayStreamSession, AirplayStreamSession.StreamResult>? =
    CastEngine.connect(app, device, targetLatFrames.toInt())
