package com.pridazo.sender.streaming

import com.pridazo.sender.pairing.PairingHandshake

/** Plays a video URL on an AirPlay receiver over the paired channel, and hears its events. */
class AirplayVideoController(private val host: String, private val pairing: PairingHandshake) {
    @Volatile var onConnectionLost: (() -> Unit)? = null
    /** An event message from the receiver: its path and its bplist body. */
    @Volatile var onEvent: ((String, ByteArray) -> Unit)? = null

    fun connect(): Boolean = throw NotImplementedError("issue 9: video connect")

    fun play(url: String, startPosition: Double): Boolean = throw NotImplementedError("issue 9: video play")

    /** (position, duration) in seconds, null when the receiver does not answer. */
    fun playbackInfo(): Pair<Double, Double>? = throw NotImplementedError("issue 9: playback-info")

    fun stop(): Unit = throw NotImplementedError("issue 9: video stop")

    fun close(): Unit = throw NotImplementedError("issue 9: video close")
}
