package com.pridazo.sender.streaming

import com.pridazo.sender.pairing.PairingHandshake
import com.pridazo.sender.pairing.SecureChannel
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Plays a video URL on an AirPlay receiver over the channel that [pairing] verified (POST /play,
 * GET /playback-info, POST /stop). The receiver's own requests on that channel are its event
 * messages: [onEvent] gets each one's path and plist body.
 */
class AirplayVideoController(private val host: String, private val pairing: PairingHandshake) {
    @Volatile var onConnectionLost: (() -> Unit)? = null
    /** An event message from the receiver: its path and its bplist body. */
    @Volatile var onEvent: ((String, ByteArray) -> Unit)? = null

    private val responses = LinkedBlockingQueue<SecureChannel.Message>()
    @Volatile private var closed = false
    private var cseq = 0

    /** Starts reading the channel: responses for the requests, the rest as events. */
    fun connect(): Boolean {
        val ch = pairing.channel ?: return false
        thread(isDaemon = true, name = "pridazo-video-events") {
            try {
                while (true) {
                    val m = SecureChannel.read(ch.input) ?: break
                    if (m.startLine.startsWith("HTTP/") || m.startLine.startsWith("RTSP/")) { responses.put(m); continue }
                    synchronized(ch) { SecureChannel.write(ch.output, "HTTP/1.1 200 OK", mapOf("CSeq" to m.headers["cseq"].orEmpty()), ByteArray(0)) }
                    onEvent?.invoke(m.startLine.split(' ').getOrElse(1) { "" }, m.body)
                }
            } catch (e: IOException) {
                // The connection dropped; told below.
            }
            if (!closed) onConnectionLost?.invoke()
        }
        return true
    }

    private fun request(method: String, path: String, body: String = ""): SecureChannel.Message {
        val ch = pairing.channel ?: throw IOException("no verified channel")
        synchronized(ch) {
            SecureChannel.write(ch.output, "$method $path HTTP/1.1",
                mapOf("CSeq" to "${++cseq}", "Content-Type" to "text/parameters", "X-Apple-Session-ID" to host), body.toByteArray())
        }
        return responses.poll(10, TimeUnit.SECONDS) ?: throw IOException("$method $path: no answer")
    }

    fun play(url: String, startPosition: Double): Boolean = runCatching {
        request("POST", "/play", "Content-Location: $url\nStart-Position: $startPosition\n").status == 200
    }.getOrDefault(false)

    /** (position, duration) in seconds, null when the receiver does not answer. */
    fun playbackInfo(): Pair<Double, Double>? = runCatching {
        @Suppress("UNCHECKED_CAST")
        val info = BPlist.decode(request("GET", "/playback-info").body) as Map<String, Any?>
        (info["position"] as Number).toDouble() to (info["duration"] as Number).toDouble()
    }.getOrNull()

    fun stop() {
        request("POST", "/stop")
    }

    fun close() {
        closed = true
        pairing.channel?.close()
    }
}
