/*
 * Applies a chosen language index: 1 selects English, and every other value selects Chinese.
 */
package com.pridazo.demo.ui

import android.content.Context

internal class LanguageChangeAction(private val ctx: Context) : (Int) -> Unit {
  override fun invoke(it: Int) {
    L10n.set(ctx, if (it == 1) Lang.EN else Lang.ZH)
  }
}
