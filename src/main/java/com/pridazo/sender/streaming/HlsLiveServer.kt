package com.pridazo.sender.streaming

import com.pridazo.sender.pairing.SecureChannel
import java.io.ByteArrayOutputStream
import java.net.ServerSocket

/**
 * Serves a live HLS stream over HTTP: H.264 and AAC (ADTS) frames muxed into MPEG-TS segments,
 * cut at [boundary], and a playlist of the last few. A player's first playlist request calls
 * [onJoin] (a key frame helps it start).
 */
class HlsLiveServer(private val onJoin: () -> Unit = {}, private val log: (String) -> Unit = {}) {
    private var server: ServerSocket? = null
    private val segments = ArrayDeque<Pair<Int, ByteArray>>()
    private val durations = HashMap<Int, Double>()
    private var current = ByteArrayOutputStream()
    private var sequence = 0
    private var segmentStartUs = -1L
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null
    private val counters = IntArray(0x2000)
    @Volatile private var joined = false
    val path = "/live.m3u8"

    /** Starts listening; returns the port. */
    fun start(): Int = serveConnections("pridazo-hls", ::serve).also { server = it }.localPort

    private fun serve(c: java.net.Socket) {
        val uri = SecureChannel.read(c.getInputStream().buffered())?.startLine?.split(' ')?.getOrNull(1) ?: return
        val (type, body) = when {
            uri == path -> { if (!joined) { joined = true; onJoin() }; "application/vnd.apple.mpegurl" to playlist().toByteArray() }
            uri.startsWith("/seg") -> "video/mp2t" to synchronized(this) { segments.firstOrNull { "/seg${it.first}.ts" == uri }?.second }
            else -> "" to null
        }
        log("GET $uri → ${if (body == null) 404 else 200}")
        c.getOutputStream().write((if (body == null) "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n"
        else "HTTP/1.1 200 OK\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nCache-Control: no-cache\r\n\r\n").toByteArray() + (body ?: ByteArray(0)))
    }

    @Synchronized private fun playlist(): String {
        // HLS forbids the target duration to change while the stream runs.
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$TARGET_DURATION\n#EXT-X-MEDIA-SEQUENCE:${segments.firstOrNull()?.first ?: sequence}\n" +
            segments.joinToString("") { "#EXTINF:%.3f,\nseg${it.first}.ts\n".format(java.util.Locale.ROOT, durations[it.first] ?: 0.0) }
    }

    /** Whether the playlist lists a segment yet. */
    @Synchronized fun hasSegment(): Boolean = segments.isNotEmpty()

    /** SPS first, PPS second: they go before every key frame. */
    @Synchronized fun setVideoConfig(sps: ByteArray, pps: ByteArray) {
        this.sps = sps
        this.pps = pps
    }

    @Synchronized fun acceptVideoFrame(frame: ByteArray, ptsUs: Long, keyFrame: Boolean) {
        val config = if (keyFrame) (sps ?: ByteArray(0)) + (pps ?: ByteArray(0)) else ByteArray(0)
        pes(VIDEO_PID, 0xE0, config + frame, ptsUs, pcr = true)
    }

    @Synchronized fun acceptAudioFrame(frame: ByteArray, ptsUs: Long) = pes(AUDIO_PID, 0xC0, frame, ptsUs, pcr = sps == null)

    /** A TS packet, already muxed, into the current segment. */
    @Synchronized fun acceptPacket(packet: ByteArray) = current.write(packet)

    /** Closes the current segment at [nowUs] and opens the next. */
    @Synchronized fun boundary(nowUs: Long) {
        if (current.size() > 0) {
            durations[sequence] = if (segmentStartUs < 0) 0.0 else (nowUs - segmentStartUs) / 1e6
            segments.addLast(sequence++ to current.toByteArray())
            while (segments.size > 6) durations.remove(segments.removeFirst().first)
        }
        current = ByteArrayOutputStream()
        segmentStartUs = nowUs
    }

    fun stop() {
        server?.close()
    }

    /** One PES packet of [data] on [pid], in 188-byte TS packets; PAT and PMT open each segment. */
    private fun pes(pid: Int, streamId: Int, data: ByteArray, ptsUs: Long, pcr: Boolean) {
        if (current.size() == 0) { packet(0, psi(0x00, byteArrayOf(0, 1, (0xE0 or (PMT_PID shr 8)).toByte(), PMT_PID.toByte()))) ; packet(PMT_PID, pmt()) }
        if (segmentStartUs < 0) segmentStartUs = ptsUs
        val pts = ptsUs * 9 / 100 + 90_000
        val ptsBytes = byteArrayOf((0x21 or ((pts shr 29).toInt() and 0x0E)).toByte(), (pts shr 22).toByte(), ((pts shr 14).toInt() or 1).toByte(), (pts shr 7).toByte(), ((pts shl 1).toInt() or 1).toByte())
        val len = if (pid == VIDEO_PID) 0 else data.size + 8
        var rest = byteArrayOf(0, 0, 1, streamId.toByte(), (len shr 8).toByte(), len.toByte(), 0x80.toByte(), 0x80.toByte(), 5) + ptsBytes + data
        var first = true
        while (rest.isNotEmpty()) {
            val adaptation = if (first && pcr) pcrField(pts) else ByteArray(0)
            val room = 184 - adaptation.size
            val n = minOf(room, rest.size)
            val stuffing = room - n
            val af = when {
                stuffing == 0 -> adaptation
                adaptation.isNotEmpty() -> byteArrayOf((adaptation[0] + stuffing).toByte()) + adaptation.copyOfRange(1, adaptation.size) + ByteArray(stuffing) { 0xFF.toByte() }
                stuffing == 1 -> byteArrayOf(0)
                else -> byteArrayOf((stuffing - 1).toByte(), 0) + ByteArray(stuffing - 2) { 0xFF.toByte() }
            }
            header(pid, first, af.isNotEmpty())
            current.write(af)
            current.write(rest, 0, n)
            rest = rest.copyOfRange(n, rest.size)
            first = false
        }
    }

    private fun pcrField(pts: Long): ByteArray {
        val base = pts - 9_000
        return byteArrayOf(7, 0x10, (base shr 25).toByte(), (base shr 17).toByte(), (base shr 9).toByte(), (base shr 1).toByte(), ((base shl 7).toInt() or 0x7E).toByte(), 0)
    }

    private fun header(pid: Int, start: Boolean, adaptation: Boolean) {
        val cc = counters[pid]
        counters[pid] = (cc + 1) and 0xF
        current.write(0x47)
        current.write((if (start) 0x40 else 0) or (pid shr 8))
        current.write(pid and 0xFF)
        current.write((if (adaptation) 0x30 else 0x10) or cc)
    }

    private fun packet(pid: Int, section: ByteArray) {
        header(pid, true, false)
        current.write(0)
        current.write(section)
        current.write(ByteArray(183 - section.size) { 0xFF.toByte() })
    }

    /** The PMT: PCR on the video if there is video, else on the audio; H.264 and ADTS AAC. */
    private fun pmt(): ByteArray {
        val pcrPid = if (sps != null) VIDEO_PID else AUDIO_PID
        val streams = byteArrayOf(0x1B, (0xE0 or (VIDEO_PID shr 8)).toByte(), VIDEO_PID.toByte(), 0xF0.toByte(), 0) +
            byteArrayOf(0x0F, (0xE0 or (AUDIO_PID shr 8)).toByte(), AUDIO_PID.toByte(), 0xF0.toByte(), 0)
        return psi(0x02, byteArrayOf(0, 1, (0xE0 or (pcrPid shr 8)).toByte(), pcrPid.toByte(), 0xF0.toByte(), 0) + streams)
    }

    /** A PSI section of [table] with its CRC-32. */
    private fun psi(table: Int, body: ByteArray): ByteArray {
        val len = body.size + 5 + 4
        val head = byteArrayOf(table.toByte(), (0xB0 or (len shr 8)).toByte(), len.toByte()) +
            byteArrayOf(0, 1, 0xC1.toByte(), 0, 0)
        val s = head + body
        var crc = -1
        for (b in s) {
            crc = crc xor ((b.toInt() and 0xff) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return s + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
    }

    private companion object {
        /**
         * Seconds no segment reaches: the caster cuts at the first key frame (2 s apart) 2 s or more
         * after the last cut, or by the sound 2 s after the video has stopped.
         */
        const val TARGET_DURATION = 6
        const val PMT_PID = 0x1000
        const val VIDEO_PID = 0x100
        const val AUDIO_PID = 0x101
    }
}
