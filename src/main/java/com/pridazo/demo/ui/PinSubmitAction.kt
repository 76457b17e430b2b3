/*
 * Submits the PIN to CastEngine only when exactly four characters have been entered; shorter input
 * does nothing.
 */
package com.pridazo.demo.ui

import androidx.compose.runtime.MutableState

internal class PinSubmitAction(private val pin: MutableState<String>) : () -> Unit {
  override fun invoke() {
    if (pin.value.length == 4) CastEngine.submitPin(pin.value)
  }
}
