/*
 * Click handler that opens the privacy policy document through openUrl.
 */
package com.pridazo.demo.ui

import android.content.Context

internal class OpenPrivacyAction(private val ctx: Context) : () -> Unit {
    override fun invoke() { openUrl(ctx, "https://legal.example/PRIVACY.md") }
}
