package com.pridazo.sender.streaming

/** Serves one live audio stream over HTTP to every client that connects. */
class LiveAudioHttpServer {
    val path: String get() = throw NotImplementedError("issue 8: live audio path")
    val connections: Int get() = throw NotImplementedError("issue 8: live audio clients")

    /** Starts listening; returns the port. */
    fun start(): Int = throw NotImplementedError("issue 8: live audio server")

    /** Sends [data] to every client; false when none took it. */
    fun push(data: ByteArray): Boolean = throw NotImplementedError("issue 8: live audio push")

    fun stop(): Unit = throw NotImplementedError("issue 8: live audio stop")
}
