/*
 * Menu click handler that marks one device hidden through DevicePrefs and then clears menuFor.
 */
package com.pridazo.demo.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.pridazo.sender.api.AirDevice

internal class HideDeviceClick(
    private val ctx: Context,
    private val device: AirDevice,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        DevicePrefs.setHidden(ctx, device, true)
        // Clearing the menu state after saving closes the device menu once the action is done.
        menuFor.value = null
    }
}
