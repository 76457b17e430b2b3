/*
 * Hands a retransmit request, given as first and second, to the shared sender together with the
 * data socket, the control socket and both ports. If no sender has been built yet, the request is
 * dropped.
 */
package com.pridazo.sender.streaming

import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.jvm.internal.Ref

// 收到重传请求时，用共享的 [sender] 补发
internal class StreamAudioRetransmitHandler(
    private val sender: Ref.ObjectRef<EncryptedRtpAudioSender?>,
    private val socket: DatagramSocket,
    private val target: InetAddress,
    private val result: AirplayStreamSession.StreamResult,
    private val session: AirplayStreamSession
) : (Int, Int) -> Unit {
    override fun invoke(first: Int, second: Int) {
        sender.element?.handleRetransmit(
            socket, target, result.dataPort, session.controlSocket, result.controlPort, first, second
        )
    }
}
