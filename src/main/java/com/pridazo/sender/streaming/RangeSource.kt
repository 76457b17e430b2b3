package com.pridazo.sender.streaming

/** Media that [LocalMediaHttpServer] serves. */
interface RangeSource {
    val length: Long
    val mimeType: String
}
