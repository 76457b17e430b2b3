/*
 * Suspending loader that returns video or audio items from MediaLibrary, choosing the query by
 * isVideo.
 */
package com.pridazo.demo.ui

import android.content.Context

internal class MediaQuery(
    private val isVideo: Boolean,
    private val ctx: Context,
) {
    suspend operator fun invoke(): List<MediaLibrary.Item> =
        if (isVideo) MediaLibrary.queryVideo(ctx) else MediaLibrary.queryAudio(ctx)
}
