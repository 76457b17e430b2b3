package com.pridazo.sender.streaming

/** Serves a live HLS stream (MPEG-TS segments and a live playlist) over HTTP. */
class HlsLiveServer {
    /** Starts listening; returns the port. */
    fun start(): Int = throw NotImplementedError("issue 11: HLS server")

    fun setVideoConfig(sps: ByteArray, pps: ByteArray): Unit = throw NotImplementedError("issue 11: HLS video config")

    fun acceptVideoFrame(frame: ByteArray, ptsUs: Long, keyFrame: Boolean): Unit =
        throw NotImplementedError("issue 11: HLS video")

    fun acceptAudioFrame(frame: ByteArray, ptsUs: Long): Unit = throw NotImplementedError("issue 11: HLS audio")

    fun acceptPacket(packet: ByteArray): Unit = throw NotImplementedError("issue 11: HLS packet")

    fun boundary(nowUs: Long): Unit = throw NotImplementedError("issue 11: HLS boundary")

    fun stop(): Unit = throw NotImplementedError("issue 11: HLS stop")
}
