package com.pridazo.sender.streaming

/** Serves one local media file over HTTP, with Range. */
class LocalMediaHttpServer(private val source: RangeSource) {
    val path: String get() = throw NotImplementedError("issue 8: media path")

    /** Starts listening; returns the port. */
    fun start(): Int = throw NotImplementedError("issue 8: media server")

    fun stop(): Unit = throw NotImplementedError("issue 8: media server stop")
}
