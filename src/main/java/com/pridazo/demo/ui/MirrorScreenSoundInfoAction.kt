/*
 * Opens the info dialog with the soundInfo text by writing it into the shared dialog state.
 */
package com.pridazo.demo.ui

import androidx.compose.runtime.MutableState

internal class MirrorScreenSoundInfoAction(
  private val s: Strings,
  private val infoDialog: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    infoDialog.value = s.soundInfo
  }
}
