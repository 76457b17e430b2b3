/*
 * Lists the phone's audio and video files with MediaStore queries run on the IO dispatcher, and
 * loads a 160×160 system thumbnail for one item. Each row becomes an Item holding a content URI
 * built from the table and the row id, the title and the duration.
 */
package com.pridazo.demo.ui

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The phone's audio and video files, from MediaStore. */
object MediaLibrary {
    data class Item(val uri: Uri, val title: String, val durationMs: Long)

    suspend fun queryAudio(ctx: Context): List<Item> = query(ctx, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)

    suspend fun queryVideo(ctx: Context): List<Item> = query(ctx, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)

    /** The system's thumbnail of the item (API 29+); null where it has none. */
    suspend fun thumbnail(ctx: Context, item: Item): Bitmap? = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) null
        else runCatching { ctx.contentResolver.loadThumbnail(item.uri, Size(160, 160), null) }.getOrNull()
    }

    private suspend fun query(ctx: Context, table: Uri): List<Item> = withContext(Dispatchers.IO) {
        val cols = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.DURATION)
        // Rows are sorted by title. A null cursor gives an empty list rather than an error.
        ctx.contentResolver.query(table, cols, null, null, MediaStore.MediaColumns.TITLE)?.use { c ->
            buildList {
                // Columns are read by position in cols (id, title, duration), and a null title
                // becomes an empty string.
                while (c.moveToNext()) add(Item(ContentUris.withAppendedId(table, c.getLong(0)), c.getString(1).orEmpty(), c.getLong(2)))
            }
        }.orEmpty()
    }
}
