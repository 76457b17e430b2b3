/*
 * Forwards retransmits like StreamAudioRetransmitHandler, but holds the sender directly rather
 * than through a Ref. It can only be built once a sender exists, and it never skips a request.
 */
package com.pridazo.sender.streaming

import java.net.DatagramSocket
import java.net.InetAddress

// 收到重传请求时，用共享的 [sender] 补发
internal class StreamCapturedPcmRetransmitHandler(
    private val sender: EncryptedRtpAudioSender,
    private val socket: DatagramSocket,
    private val target: InetAddress,
    private val result: AirplayStreamSession.StreamResult,
    private val session: AirplayStreamSession
) : (Int, Int) -> Unit {
    override fun invoke(first: Int, second: Int) {
        sender.handleRetransmit(
            socket, target, result.dataPort, session.controlSocket, result.controlPort, first, second
        )
    }
}
