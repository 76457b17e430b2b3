package com.pridazo.demo.ui

import android.content.Context

/** Opens [url] in a browser. */
fun openUrl(ctx: Context, url: String): Unit = throw NotImplementedError("issue 3: legal links")

/** Starts an email to [address] in a mail app. */
fun openEmail(ctx: Context, address: String): Unit = throw NotImplementedError("issue 3: email developer")
