/*
 * Serves a RangeSource at /media over HTTP. serveConnections accepts each connection on its own
 * daemon thread, and serve then loops over the requests on that connection. For each request it
 * resolves the Range header to an inclusive byte span, writes the headers and streams that span
 * from the source. Any other path or method gets a 404, which also ends the connection.
 */
package com.pridazo.sender.streaming

import com.pridazo.sender.pairing.SecureChannel
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** Serves one local media file over HTTP: GET and HEAD, with Range, as players seek. */
class LocalMediaHttpServer(private val source: RangeSource) {
    private var server: ServerSocket? = null
    val path: String = "/media"

    /** Starts listening; returns the port. */
    fun start(): Int = serveConnections("pridazo-media-http", ::serve).also { server = it }.localPort

    private fun serve(c: Socket) {
        val out = c.getOutputStream()
        val inp = c.getInputStream().buffered()
        // Connections are kept alive: requests are read one after another until read returns null.
        while (true) {
            val req = SecureChannel.read(inp) ?: return
            val (method, uri) = req.startLine.split(' ')
            // Returning after the status ends the handler, and serveConnections then closes the
            // socket.
            if (uri.substringBefore('?') != path || method !in listOf("GET", "HEAD")) return status(out, "404 Not Found")
            val size = source.length
            // Matches "bytes=a-b", "bytes=a-" and "bytes=-n"; only the first range in the header
            // is used.
            val range = Regex("bytes=(\\d*)-(\\d*)").find(req.headers["range"].orEmpty())
            var from = 0L
            var to = size - 1
            if (range != null) {
                val (a, b) = range.destructured
                // With size 1000, "bytes=-100" gives 900..999, "bytes=200-" gives 200..999,
                // "bytes=200-5000" clamps to 200..999, and a suffix longer than the file starts at
                // 0.
                if (a.isEmpty()) from = maxOf(0, size - (b.toLongOrNull() ?: 0)) else { from = a.toLong(); b.toLongOrNull()?.let { to = minOf(it, size - 1) } }
                // A start at or past the end, or after the end of the span, is refused, and the
                // total size is stated.
                if (from >= size || from > to) return status(out, "416 Range Not Satisfiable", "Content-Range: bytes */$size\r\n")
            }
            val head = (if (range != null) "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes $from-$to/$size\r\n" else "HTTP/1.1 200 OK\r\n") +
                "Content-Type: ${source.mimeType}\r\nContent-Length: ${to - from + 1}\r\nAccept-Ranges: bytes\r\n" +
                "transferMode.dlna.org: Streaming\r\ncontentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n\r\n"
            out.write(head.toByteArray())
            // HEAD gets the same headers and Content-Length, but no body.
            if (method == "GET") source.open(from).use { inp ->
                val buf = ByteArray(64 * 1024)
                var left = to - from + 1
                while (left > 0) {
                    // Reads never exceed what is left of the span; a stream that ends early stops
                    // the copy short.
                    val n = inp.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    if (n < 0) break
                    out.write(buf, 0, n)
                    left -= n
                }
            }
            out.flush()
        }
    }

    private fun status(out: OutputStream, status: String, extra: String = "") =
        out.write("HTTP/1.1 $status\r\n${extra}Content-Length: 0\r\n\r\n".toByteArray())

    fun stop() {
        server?.close()
    }
}

/** Listens on a free port and serves each connection on a daemon thread of its own, closing it after. */
internal fun serveConnections(name: String, handle: (Socket) -> Unit): ServerSocket {
    // Port 0 lets the system pick a free port.
    val s = ServerSocket(0)
    thread(isDaemon = true, name = name) {
        while (!s.isClosed) {
            // accept throws once stop() closes the socket, which ends this loop.
            val c = runCatching { s.accept() }.getOrNull() ?: break
            // use closes the client socket when the handler returns or throws.
            thread(isDaemon = true) { c.use(handle) }
        }
    }
    return s
}
