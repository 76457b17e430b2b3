/*
 * Connects to a device through CastEngine, narrowing target latency from Long to Int.
 */
package com.pridazo.demo.ui

import android.content.Context

import com.pridazo.sender.api.AirDevice

internal suspend fun connectForSystemAudio(
    app: Context,
    device: AirDevice,
    targetLatFrames: Long,
) = CastEngine.connect(app, device, targetLatFrames.toInt())
