/*
 * Menu click handler that sets this device as the rename target and then clears menuFor to close
 * the menu.
 */
package com.pridazo.demo.ui

import androidx.compose.runtime.MutableState

import com.pridazo.sender.api.AirDevice

internal class RenameDeviceClick(
    private val device: AirDevice,
    private val renameTarget: MutableState<AirDevice?>,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = device
        menuFor.value = null
    }
}
