package com.pridazo.sender.streaming

import java.net.DatagramSocket
import java.net.InetAddress

/** Packs audio into encrypted RTP packets and sends them to the receiver's data port. */
class EncryptedRtpAudioSender(
    private val aesKey: ByteArray,
    private val spf: Int,
    private val alac: AlacEncoder?,
    private val channels: Int,
    private val seq0: Int,
    private val rtp0: Int,
    private val clock: AirplayClock,
) {
    fun sendOverUdp(
        socket: DatagramSocket, target: InetAddress, port: Int, chunk: ByteArray, framesPerPacket: Int,
        pacingSampleRate: Int, isCancelled: () -> Boolean, onProgress: (Long) -> Unit,
    ): Unit = throw NotImplementedError("issue 6: RTP send")

    fun handleRetransmit(
        socket: DatagramSocket, target: InetAddress, dataPort: Int, controlSocket: DatagramSocket,
        controlPort: Int, first: Int, second: Int,
    ): Unit = throw NotImplementedError("issue 6: RTP retransmit")
}
