package com.pridazo.sender.streaming

/** Encodes 16-bit PCM frames as ALAC. */
class AlacEncoder(private val channels: Int)
