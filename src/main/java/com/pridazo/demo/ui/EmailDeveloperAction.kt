/*
 * Click handler that opens an email composer addressed to a fixed contact.
 */
package com.pridazo.demo.ui

import android.content.Context

internal class EmailDeveloperAction(private val ctx: Context) : () -> Unit {
    override fun invoke() { openEmail(ctx, "contact@legal.example") }
}
