/*
 * Click handler that casts one media item by its uri, taking the video cast path when isVideo is
 * set and the file cast path otherwise.
 */
package com.pridazo.demo.ui

import android.content.Context

internal class CastItemAction(
    private val isVideo: Boolean,
    private val ctx: Context,
    private val item: MediaLibrary.Item,
) : () -> Unit {
    override fun invoke() { if (isVideo) CastEngine.startVideoCast(ctx, item.uri) else CastEngine.startFileCast(ctx, item.uri) }
}
