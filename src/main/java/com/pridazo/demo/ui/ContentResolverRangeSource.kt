package com.pridazo.demo.ui

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.pridazo.sender.streaming.RangeSource
import java.io.InputStream

/** A MediaStore item read through the content resolver, for [com.pridazo.sender.streaming.LocalMediaHttpServer]. */
class ContentResolverRangeSource(
    private val app: Context,
    private val uri: Uri,
    private val isVideoFile: Boolean,
) : RangeSource {
    /** The size in bytes, as the provider says or else as the file is; 0 when neither can be had. */
    override val length: Long = runCatching {
        app.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }
            ?: app.contentResolver.openFileDescriptor(uri, "r")!!.use { it.statSize }
    }.getOrDefault(0L)

    override val mimeType: String = app.contentResolver.getType(uri) ?: if (isVideoFile) "video/mp4" else "audio/mpeg"

    override fun open(offset: Long): InputStream =
        ParcelFileDescriptor.AutoCloseInputStream(app.contentResolver.openFileDescriptor(uri, "r")).also { it.channel.position(offset) }
}
