package com.pridazo.demo.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/** The phone's audio and video files, from MediaStore. */
object MediaLibrary {
    data class Item(val uri: Uri)

    suspend fun queryAudio(ctx: Context): List<Item> = throw NotImplementedError("issue 3: media lists")

    suspend fun queryVideo(ctx: Context): List<Item> = throw NotImplementedError("issue 3: media lists")

    suspend fun thumbnail(ctx: Context, item: Item): Bitmap? = throw NotImplementedError("issue 3: thumbnails")
}
