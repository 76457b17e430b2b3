package com.pridazo.sender.streaming

import com.pridazo.sender.pairing.PairingHandshake
import java.io.FileDescriptor
import java.net.DatagramSocket

/** An AirPlay audio session over the RTSP channel that [pairing] encrypted. */
class AirplayStreamSession(private val host: String, private val pairing: PairingHandshake) {
    sealed class Step {
        abstract val message: String
        class Info(override val message: String) : Step()
        class Success(override val message: String) : Step()
        class Failure(override val message: String) : Step()
    }

    /** What SETUP agreed: the receiver's UDP ports and the audio key. */
    class StreamResult(val dataPort: Int, val controlPort: Int, val audioKey: ByteArray)

    val sessionId: Long get() = throw NotImplementedError("issue 6: session id")
    val useAlac: Boolean get() = throw NotImplementedError("issue 6: ALAC choice")
    val controlSocket: DatagramSocket get() = throw NotImplementedError("issue 6: control socket")

    fun setup(onStep: (Step) -> Unit): StreamResult? = throw NotImplementedError("issue 6: SETUP")

    fun record(onStep: (Step) -> Unit): Boolean = throw NotImplementedError("issue 6: RECORD")

    /** Decodes the file and streams it; blocks until it ends or [isCancelled]. */
    fun streamAudio(
        result: StreamResult, fd: FileDescriptor, realtimePacing: Boolean,
        isCancelled: () -> Boolean = StreamAudioIsCancelled.INSTANCE,
        onStep: (Step) -> Unit,
    ): Boolean = throw NotImplementedError("issue 7: file streaming")

    /** Streams PCM from [readPcm] until [shouldStop] or the source ends; blocks. */
    fun streamCapturedPcm(
        result: StreamResult, channels: Int, targetLatFrames: Long,
        shouldStop: () -> Boolean = StreamCapturedPcmIsCancelled.INSTANCE,
        onActiveChanged: () -> Unit = StreamCapturedPcmNoOp.INSTANCE,
        readPcm: () -> ByteArray?,
        onStep: (Step) -> Unit = {},
        onFrames: (Long) -> Unit = StreamCapturedPcmProgressNoOp.INSTANCE,
    ): Boolean = throw NotImplementedError("issue 6: captured PCM streaming")
}
