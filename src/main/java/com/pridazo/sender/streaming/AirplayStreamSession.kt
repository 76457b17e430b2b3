package com.pridazo.sender.streaming

import android.util.Base64
import com.pridazo.sender.pairing.HapCrypto
import com.pridazo.sender.pairing.PairingHandshake
import com.pridazo.sender.pairing.SecureChannel
import java.io.FileDescriptor
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * An AirPlay audio session over the RTSP channel that [pairing] encrypted: ANNOUNCE (codec and
 * audio key), SETUP (the receiver's UDP ports), RECORD, then encrypted RTP, and TEARDOWN at the end.
 */
class AirplayStreamSession(private val host: String, private val pairing: PairingHandshake) {
    sealed class Step {
        abstract val message: String
        class Info(override val message: String) : Step()
        class Success(override val message: String) : Step()
        class Failure(override val message: String) : Step()
    }

    /** What SETUP agreed: the receiver's UDP ports and the audio key (AES-128 key, then IV). */
    class StreamResult(val dataPort: Int, val controlPort: Int, val audioKey: ByteArray)

    val sessionId: Long = (HapCrypto.random.nextInt() and 0x7fffffff).toLong()
    val useAlac = true
    val controlSocket: DatagramSocket by lazy { DatagramSocket() }
    private val seq0 = HapCrypto.random.nextInt(0x10000)
    private val rtp0 = HapCrypto.random.nextInt()
    private val clock = AirplayClock()
    private var rtspSession: String? = null

    private val channel: SecureChannel get() = pairing.channel ?: throw IOException("no verified channel")

    /** Sends an RTSP request on the encrypted channel; anything but 200 throws. */
    internal fun rtsp(method: String, body: ByteArray = ByteArray(0), vararg headers: Pair<String, String>): SecureChannel.Message {
        val uri = "rtsp://${channel.socket.localAddress.hostAddress}/$sessionId"
        val r = channel.request(method, uri, body, mapOf(*headers) + listOfNotNull(rtspSession?.let { "Session" to it }))
        if (r.status != 200) throw IOException("$method: ${r.startLine}")
        return r
    }

    fun setup(onStep: (Step) -> Unit): StreamResult? = try {
        val key = ByteArray(32).also(HapCrypto.random::nextBytes)
        val codec = if (useAlac) "a=rtpmap:96 AppleLossless\r\na=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100\r\n"
        else "a=rtpmap:96 L16/44100/2\r\n"
        val sdp = "v=0\r\no=PridaZo $sessionId 0 IN IP4 ${channel.socket.localAddress.hostAddress}\r\ns=PridaZo\r\n" +
            "c=IN IP4 $host\r\nt=0 0\r\nm=audio 0 RTP/AVP 96\r\n$codec" +
            "a=aeskey:${b64(key.copyOf(16))}\r\na=aesiv:${b64(key.copyOfRange(16, 32))}\r\n"
        rtsp("ANNOUNCE", sdp.toByteArray(), "Content-Type" to "application/sdp")
        onStep(Step.Info("ANNOUNCE ${if (useAlac) "ALAC" else "L16"} 44100/2"))
        val ctl = controlSocket.localPort
        val r = rtsp("SETUP", headers = arrayOf("Transport" to "RTP/AVP/UDP;unicast;interleaved=0-1;mode=record;control_port=$ctl;timing_port=$ctl"))
        rtspSession = r.headers["session"]
        val t = r.headers["transport"].orEmpty()
        fun port(name: String) = Regex("$name=(\\d+)").find(t)?.groupValues?.get(1)?.toInt() ?: throw IOException("SETUP: no $name")
        StreamResult(port("server_port"), port("control_port"), key).also {
            onStep(Step.Success("SETUP: dataPort=${it.dataPort} controlPort=${it.controlPort}"))
        }
    } catch (e: Exception) {
        onStep(Step.Failure("SETUP: ${e.message}"))
        null
    }

    fun record(onStep: (Step) -> Unit): Boolean = try {
        rtsp("RECORD", headers = arrayOf("Range" to "npt=0-", "RTP-Info" to "seq=$seq0;rtptime=${rtp0.toUInt()}"))
        onStep(Step.Success("RECORD"))
        true
    } catch (e: Exception) {
        onStep(Step.Failure("RECORD: ${e.message}"))
        false
    }

    /** Decodes the file and streams it; blocks until it ends or [isCancelled]. */
    fun streamAudio(
        result: StreamResult, fd: FileDescriptor, realtimePacing: Boolean,
        isCancelled: () -> Boolean = StreamAudioIsCancelled.INSTANCE,
        onStep: (Step) -> Unit,
    ): Boolean {
        val socket = DatagramSocket()
        val target = InetAddress.getByName(host)
        val sampleRate = Ref.IntRef()
        val sender = Ref.ObjectRef<EncryptedRtpAudioSender?>()
        listenForRetransmits(StreamAudioRetransmitHandler(sender, socket, target, result, this))
        return try {
            LocalAudioDecoder(fd).decode(
                StreamAudioFormatHandler(sampleRate, Ref.IntRef(), sender, result, this, seq0, rtp0, clock, onStep),
                StreamAudioChunkSender(sender, socket, target, result, FRAMES_PER_PACKET, realtimePacing, sampleRate, isCancelled, Ref.LongRef(), onStep),
                isCancelled,
            )
        } catch (e: Exception) {
            onStep(Step.Failure("stream: ${e.message}"))
            false
        } finally {
            socket.close()
            teardown()
        }
    }

    /**
     * Streams PCM from [readPcm] until [shouldStop] or the source ends; blocks. The receiver is
     * told to play [targetLatFrames] behind; the session ends with TEARDOWN.
     */
    fun streamCapturedPcm(
        result: StreamResult, channels: Int, targetLatFrames: Long,
        shouldStop: () -> Boolean = StreamCapturedPcmIsCancelled.INSTANCE,
        onActiveChanged: () -> Unit = StreamCapturedPcmNoOp.INSTANCE,
        readPcm: () -> ByteArray?,
        onStep: (Step) -> Unit = {},
        onFrames: (Long) -> Unit = StreamCapturedPcmProgressNoOp.INSTANCE,
    ): Boolean {
        val socket = DatagramSocket()
        val target = InetAddress.getByName(host)
        val sender = EncryptedRtpAudioSender(result.audioKey, sessionId.toInt(), if (useAlac) AlacEncoder(channels) else null, channels, seq0, rtp0, clock)
        listenForRetransmits(StreamCapturedPcmRetransmitHandler(sender, socket, target, result, this))
        return try {
            // The stream starts now: what the capture buffered during setup is stale.
            onActiveChanged()
            var nextSync = 0L
            while (!shouldStop()) {
                if (System.currentTimeMillis() >= nextSync) {
                    val sync = sender.syncPacket(sender.rtp, targetLatFrames.toInt(), nextSync == 0L)
                    controlSocket.send(DatagramPacket(sync, sync.size, target, result.controlPort))
                    nextSync = System.currentTimeMillis() + 1000
                }
                val pcm = readPcm() ?: break
                if (pcm.isNotEmpty()) sender.sendOverUdp(socket, target, result.dataPort, pcm, FRAMES_PER_PACKET, 0, shouldStop, onFrames)
            }
            true
        } catch (e: IOException) {
            onStep(Step.Failure("stream: ${e.message}"))
            false
        } finally {
            socket.close()
            teardown()
        }
    }

    /** Answers the receiver's retransmit requests (type 0x55) on the control port until it closes. */
    private fun listenForRetransmits(handler: (Int, Int) -> Unit) = thread(isDaemon = true, name = "pridazo-rtp-control") {
        val buf = ByteArray(64)
        while (!controlSocket.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            runCatching { controlSocket.receive(p) }.onFailure { return@thread }
            if (p.length >= 8 && (buf[1].toInt() and 0x7f) == 0x55) {
                handler(((buf[4].toInt() and 0xff) shl 8) or (buf[5].toInt() and 0xff), ((buf[6].toInt() and 0xff) shl 8) or (buf[7].toInt() and 0xff))
            }
        }
    }

    /** Ends the session on the receiver and closes its sockets and channel. */
    fun teardown() {
        runCatching { rtsp("TEARDOWN") }
        controlSocket.close()
        runCatching { channel.close() }
    }

    private companion object {
        const val FRAMES_PER_PACKET = 352
        fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
    }
}
