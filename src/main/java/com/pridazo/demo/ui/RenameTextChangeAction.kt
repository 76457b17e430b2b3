/*
 * Copies every rename field edit into the shared text state without filtering it.
 */
package com.pridazo.demo.ui

import androidx.compose.runtime.MutableState

internal class RenameTextChangeAction(private val text: MutableState<String>) : (String) -> Unit {
  override fun invoke(it: String) {
    text.value = it
  }
}
