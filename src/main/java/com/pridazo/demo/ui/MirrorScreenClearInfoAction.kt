/*
 * Closes the info dialog by resetting its shared state to null, undoing the hint and info actions.
 */
package com.pridazo.demo.ui

import androidx.compose.runtime.MutableState

internal class MirrorScreenClearInfoAction(
  private val infoDialog: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    infoDialog.value = null
  }
}
