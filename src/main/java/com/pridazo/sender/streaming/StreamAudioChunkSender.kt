/*
 * Sends each audio chunk over UDP to the data port through the shared encrypted sender. The sender
 * and the rate are read through Ref holders at call time. Until the format handler fills them,
 * chunks are silently skipped.
 */
package com.pridazo.sender.streaming

import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.jvm.internal.Ref

// 把一块音频经加密发送器用 UDP 发出（发送器尚未建好时跳过）
internal class StreamAudioChunkSender(
    private val sender: Ref.ObjectRef<EncryptedRtpAudioSender?>,
    private val socket: DatagramSocket,
    private val target: InetAddress,
    private val result: AirplayStreamSession.StreamResult,
    private val framesPerPacket: Int,
    private val realtimePacing: Boolean,
    private val sampleRate: Ref.IntRef,
    private val isCancelled: () -> Boolean,
    private val lastLoggedKB: Ref.LongRef,
    private val onStep: (AirplayStreamSession.Step) -> Unit
) : (ByteArray) -> Unit {
    /**
     * Passes 0 in place of the sample rate when realtimePacing is off. Each chunk gets a new
     * progress logger, but all of them share lastLoggedKB.
     */
    override fun invoke(chunk: ByteArray) {
        sender.element?.sendOverUdp(
            socket, target, result.dataPort, chunk, framesPerPacket,
            if (realtimePacing) sampleRate.element else 0,
            isCancelled,
            StreamAudioProgressLogger(lastLoggedKB, onStep)
        )
    }
}
