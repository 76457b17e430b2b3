/*
 * Saves the edited device name when the rename dialog is confirmed and then closes the dialog.
 */
package com.pridazo.demo.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.pridazo.sender.api.AirDevice

internal class RenameDeviceConfirmAction(
  private val ctx: Context,
  private val device: AirDevice,
  private val onDismiss: () -> Unit,
  private val text: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    val txt = text.value
    // Blank text, or text that trims to the device's own name, stores null; for example, "  TV "
    // on a device named TV gives null. Any other text is stored trimmed.
    DevicePrefs.setCustomName(
      ctx,
      device,
      txt.takeIf { it.isNotBlank() && it.trim() != device.name }?.trim(),
    )
    onDismiss()
  }
}
