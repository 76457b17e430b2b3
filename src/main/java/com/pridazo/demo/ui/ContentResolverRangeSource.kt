package com.pridazo.demo.ui

import android.content.Context
import android.net.Uri
import com.pridazo.sender.streaming.RangeSource

/** A MediaStore item read through the content resolver, for [com.pridazo.sender.streaming.LocalMediaHttpServer]. */
class ContentResolverRangeSource(
    private val app: Context,
    private val uri: Uri,
    private val isVideoFile: Boolean,
) : RangeSource {
    override val length: Long get() = throw NotImplementedError("issue 8: media length")
    override val mimeType: String get() = throw NotImplementedError("issue 8: media type")
}
