package com.pridazo.sender.streaming

import java.io.InputStream

/** Media that [LocalMediaHttpServer] serves. */
interface RangeSource {
    val length: Long
    val mimeType: String

    /** The bytes from [offset] on. */
    fun open(offset: Long): InputStream
}
