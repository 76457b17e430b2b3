/*
 * Click handler that opens the terms of use document through openUrl.
 */
package com.pridazo.demo.ui

import android.content.Context

internal class OpenTermsAction(private val ctx: Context) : () -> Unit {
    override fun invoke() { openUrl(ctx, "https://legal.example/TERMS.md") }
}
