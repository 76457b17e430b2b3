package com.pridazo.sender.dlna

/** UPnP AVTransport control of one renderer, through its [controlUrl]. Every call blocks. */
class DlnaController(private val controlUrl: String) {
    /** What the last failed call reported. */
    @Volatile var lastError: String? = null

    fun setUri(url: String, didl: String): Boolean = throw NotImplementedError("issue 8: SetAVTransportURI")

    fun play(): Boolean = throw NotImplementedError("issue 8: Play")

    /** (position, duration) in seconds, null when the renderer does not answer. */
    fun getPositionInfo(): Pair<Double, Double>? = throw NotImplementedError("issue 8: GetPositionInfo")

    /** The renderer's CurrentTransportState, null when it does not answer. */
    fun getTransportInfo(): String? = throw NotImplementedError("issue 8: GetTransportInfo")

    fun stop(): Unit = throw NotImplementedError("issue 8: Stop")

    fun release(): Unit = throw NotImplementedError("issue 8: release")
}

/** DIDL-Lite metadata for SetAVTransportURI. */
fun buildDidl(title: String, url: String, mimeType: String, isVideo: Boolean, size: Long): String =
    throw NotImplementedError("issue 8: DIDL")

/** Looks for a Sonos player at [host]:1400: (AVTransport control URL or null, reason). */
fun probeSonosWithReason(host: String, connectTimeoutMs: Int, readTimeoutMs: Int): Pair<String?, String> =
    throw NotImplementedError("issue 8: Sonos probe")
