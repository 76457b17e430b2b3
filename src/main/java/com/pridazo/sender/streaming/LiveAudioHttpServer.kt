package com.pridazo.sender.streaming

import com.pridazo.sender.pairing.SecureChannel
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Serves one live audio stream over HTTP: each client gets what is pushed from when it connects,
 * AAC in ADTS frames, or with [wav] 44.1 kHz stereo 16-bit PCM after an open-ended WAV header.
 * A client that falls behind loses chunks rather than holding up the others.
 */
class LiveAudioHttpServer(private val wav: Boolean = false) {
    private var server: ServerSocket? = null
    private val clients = CopyOnWriteArrayList<LinkedBlockingQueue<ByteArray>>()
    val path: String = if (wav) "/live.wav" else "/live.aac"
    val connections: Int get() = clients.size

    /** Starts listening; returns the port. */
    fun start(): Int = serveConnections("pridazo-live-http", ::serve).also { server = it }.localPort

    private fun serve(c: Socket) {
        val req = SecureChannel.read(c.getInputStream().buffered()) ?: return
        val (method, uri) = req.startLine.split(' ')
        val out = c.getOutputStream()
        if (uri.substringBefore('?') != path) return out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: ${if (wav) "audio/wav" else "audio/aac"}\r\nCache-Control: no-cache\r\n" +
            "Connection: close\r\ntransferMode.dlna.org: Streaming\r\n\r\n").toByteArray())
        if (method == "HEAD") return
        if (wav) out.write(wavHeader())
        out.flush()
        val queue = LinkedBlockingQueue<ByteArray>(256)
        clients += queue
        try {
            while (server?.isClosed == false) {
                val chunk = queue.poll(500, TimeUnit.MILLISECONDS) ?: continue
                out.write(chunk)
                out.flush()
            }
        } finally {
            clients -= queue
        }
    }

    /** Sends [data] to every client; false when none took it. */
    fun push(data: ByteArray): Boolean = clients.fold(false) { took, q -> q.offer(data) || took }

    fun stop() {
        server?.close()
    }

    /** A WAV header whose sizes say "as long as it goes". */
    private fun wavHeader(): ByteArray = ByteArrayOutputStream().apply {
        fun int(v: Int) = write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        fun short(v: Int) = write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        write("RIFF".toByteArray()); int(-1); write("WAVEfmt ".toByteArray()); int(16)
        short(1); short(2); int(44_100); int(44_100 * 4); short(4); short(16)
        write("data".toByteArray()); int(-1)
    }.toByteArray()
}
