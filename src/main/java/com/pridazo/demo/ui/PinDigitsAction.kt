/*
 * Accepts a PIN field edit only if it has at most four characters, all digits; otherwise the
 * previous value stays.
 */
package com.pridazo.demo.ui

import androidx.compose.runtime.MutableState

internal class PinDigitsAction(private val pin: MutableState<String>) : (String) -> Unit {
  override fun invoke(it: String) {
    if (it.length <= 4 && it.all(Character::isDigit)) pin.value = it
  }
}
