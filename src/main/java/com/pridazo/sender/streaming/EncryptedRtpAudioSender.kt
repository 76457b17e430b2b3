package com.pridazo.sender.streaming

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Packs little-endian PCM into RTP packets of ALAC frames (or L16 without [alac]), encrypts each
 * payload with AES-128-CBC ([aesKey]: the key, then the IV; whole blocks only, the rest stays
 * clear) and sends them. [ssrc] is the stream's sync source id; [seq0] and [rtp0] are the first
 * sequence number and timestamp that RECORD announced.
 */
class EncryptedRtpAudioSender(
    aesKey: ByteArray,
    private val ssrc: Int,
    private val alac: AlacEncoder?,
    private val channels: Int,
    seq0: Int,
    rtp0: Int,
    private val clock: AirplayClock,
) {
    private val key = SecretKeySpec(aesKey.copyOf(16), "AES")
    private val ivSpec = IvParameterSpec(aesKey.copyOfRange(16, 32))
    private var pending = ByteArray(0)
    private var seq = seq0
    /** The timestamp of the next packet. */
    @Volatile var rtp = rtp0
        private set
    private var sentBytes = 0L
    private var sentFrames = 0L
    private var startNanos = 0L
    /** The last packets sent, by sequence number, for retransmits. */
    private val history = arrayOfNulls<ByteArray>(1024)

    fun sendOverUdp(
        socket: DatagramSocket, target: InetAddress, port: Int, chunk: ByteArray, framesPerPacket: Int,
        pacingSampleRate: Int, isCancelled: () -> Boolean, onProgress: (Long) -> Unit,
    ) {
        val data = pending + chunk
        val packetBytes = framesPerPacket * channels * 2
        var off = 0
        while (data.size - off >= packetBytes && !isCancelled()) {
            val pcm = data.copyOfRange(off, off + packetBytes)
            off += packetBytes
            val p = packet(pcm)
            history[seq and 1023] = p
            socket.send(DatagramPacket(p, p.size, target, port))
            seq = (seq + 1) and 0xffff
            rtp += framesPerPacket
            sentFrames += framesPerPacket
            sentBytes += packetBytes
            onProgress(sentBytes)
            if (pacingSampleRate > 0) pace(pacingSampleRate)
        }
        // Less than a packet waits for the next chunk.
        pending = data.copyOfRange(off, data.size)
    }

    /** Sends the packets [first] .. [first] + [count] - 1 again, wrapped as retransmit replies on the control port. */
    fun handleRetransmit(
        socket: DatagramSocket, target: InetAddress, dataPort: Int, controlSocket: DatagramSocket,
        controlPort: Int, first: Int, count: Int,
    ) {
        for (i in 0 until count) {
            val s = (first + i) and 0xffff
            val p = history[s and 1023] ?: continue
            if ((((p[2].toInt() and 0xff) shl 8) or (p[3].toInt() and 0xff)) != s) continue
            val reply = byteArrayOf(0x80.toByte(), 0xD6.toByte(), 0, 1) + p
            controlSocket.send(DatagramPacket(reply, reply.size, target, controlPort))
        }
    }

    /** A sync packet for the control port: timestamp [rtpNow] plays at the clock's now, after [latency] frames. */
    fun syncPacket(rtpNow: Int, latency: Int, first: Boolean): ByteArray =
        byteArrayOf((if (first) 0x90 else 0x80).toByte(), 0xD4.toByte(), 0, 7) +
            int32(rtpNow - latency) + long64(clock.ntpNow()) + int32(rtpNow)

    private fun packet(pcm: ByteArray): ByteArray {
        val payload = alac?.encode(pcm) ?: ByteArray(pcm.size) { pcm[it xor 1] } // L16 is big-endian
        val whole = payload.size / 16 * 16
        if (whole > 0) {
            val c = Cipher.getInstance("AES/CBC/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key, ivSpec) }
            c.doFinal(payload, 0, whole, payload, 0)
        }
        val marker = if (sentFrames == 0L) 0xE0 else 0x60
        return byteArrayOf(0x80.toByte(), marker.toByte(), (seq shr 8).toByte(), seq.toByte()) + int32(rtp) + int32(ssrc) + payload
    }

    private fun pace(rate: Int) {
        if (startNanos == 0L) startNanos = System.nanoTime()
        val ahead = sentFrames * 1_000_000_000L / rate - (System.nanoTime() - startNanos)
        if (ahead > 0) Thread.sleep(ahead / 1_000_000, (ahead % 1_000_000).toInt())
    }

    private fun int32(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
    private fun long64(v: Long) = int32((v shr 32).toInt()) + int32(v.toInt())
}
