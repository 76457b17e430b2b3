package com.pridazo.demo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens [url] in a browser; with no browser nothing happens. */
fun openUrl(ctx: Context, url: String) = startView(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(url)))

/** Starts an email to [address] in a mail app; with no mail app nothing happens. */
fun openEmail(ctx: Context, address: String) = startView(ctx, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address")))

private fun startView(ctx: Context, intent: Intent) {
    runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
