/*
 * Shows the background-keep hint by writing its text into the shared info dialog state.
 */
package com.pridazo.demo.ui

import androidx.compose.runtime.MutableState

internal class MirrorScreenBgKeepHintAction(
  private val s: Strings,
  private val infoDialog: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    infoDialog.value = s.bgKeepHint
  }
}
