/*
 * Serves rows from files registered with add, matching each URI by its trailing ID and by video or
 * audio path.
 */
package com.pridazo.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

/**
 * Stand-in for the platform's media provider (MediaStore), which Robolectric lacks: audio and
 * video items backed by real files, answering the app's queries, type look-ups and file opens.
 */
class MediaStoreStandIn : ContentProvider() {
    private class Entry(val id: Long, val video: Boolean, val title: String, val mime: String, val durationMs: Long, val file: File)

    private val entries = mutableListOf<Entry>()

    /** Adds a file to the audio or video table; returns its content URI. */
    fun add(video: Boolean, title: String, mime: String, durationMs: Long, bytes: ByteArray): Uri {
        val id = entries.size + 1L
        val file = File(context!!.cacheDir, "media-$id").apply { writeBytes(bytes) }
        entries += Entry(id, video, title, mime, durationMs, file)
        return Uri.withAppendedPath(table(video), "$id")
    }

    private fun table(video: Boolean) =
        if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

    private fun matching(uri: Uri): List<Entry> {
        val id = uri.lastPathSegment?.toLongOrNull()
        return entries.filter { (id == null || it.id == id) && it.video == ("video" in uri.pathSegments) }
    }

    override fun onCreate() = true

    /**
     * Selection, arguments and sort order are ignored here, unlike MediaStore, which applies them.
     */
    override fun query(uri: Uri, projection: Array<out String>?, sel: String?, args: Array<out String>?, order: String?): Cursor {
        val cols = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.SIZE)
        return MatrixCursor(cols).apply {
            matching(uri).forEach { e ->
                addRow(cols.map { c ->
                    when (c) {
                        MediaStore.MediaColumns._ID -> e.id
                        MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DISPLAY_NAME -> e.title
                        MediaStore.MediaColumns.DURATION -> e.durationMs
                        MediaStore.MediaColumns.MIME_TYPE -> e.mime
                        MediaStore.MediaColumns.SIZE -> e.file.length()
                        else -> null
                    }
                })
            }
        }
    }

    override fun getType(uri: Uri): String? = matching(uri).firstOrNull()?.mime

    /**
     * The mode is ignored and files always open read-only, unlike MediaStore, which honours write
     * modes.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(matching(uri).single().file, ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, sel: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?) = 0

    companion object {
        /** Installs the stand-in as the media provider of the running app. */
        fun install(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }
}
