package com.pridazo.sender.streaming

/** Decodes a local audio file to 16-bit PCM. */
class LocalAudioDecoder {
    /** The format of the decoded PCM. */
    data class AudioInfo(val sampleRate: Int, val channels: Int)
}
