/*
 * Probes the device host through probeSonosWithReason, passing two fixed 3000 values.
 */
package com.pridazo.demo.ui

import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.dlna.probeSonosWithReason

internal suspend fun probeSonos(
    device: AirDevice,
) = probeSonosWithReason(device.host, 3000, 3000)
