/*
 * Stateless cancel handler for the PIN dialog; one shared object is enough because it holds no
 * state.
 */
package com.pridazo.demo.ui

internal object PinDialogCancelAction : () -> Unit {
  override fun invoke() {
    CastEngine.cancelPin()
  }
}
