package com.pridazo.sender.pairing

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * One TCP connection to a receiver, carrying HTTP and RTSP: plain until [encrypt], then in
 * ChaCha20-Poly1305 frames (two-byte little-endian length as AAD, at most 1024 bytes of text).
 */
class SecureChannel(val socket: Socket) : Closeable {
    constructor(host: String, port: Int) : this(Socket().apply {
        connect(InetSocketAddress(host, port), 5_000)
        soTimeout = 15_000
        tcpNoDelay = true
    })

    /** A request or a response: its first line, headers (keys lower-cased) and body. */
    class Message(val startLine: String, val headers: Map<String, String>, val body: ByteArray) {
        val status: Int get() = startLine.split(' ').getOrNull(1)?.toIntOrNull() ?: 0
    }

    var input: InputStream = BufferedInputStream(socket.getInputStream())
        private set
    var output: OutputStream = socket.getOutputStream()
        private set
    private var cseq = 0

    fun encrypt(writeKey: ByteArray, readKey: ByteArray) {
        output = FrameWriter(socket.getOutputStream(), writeKey)
        input = BufferedInputStream(FrameReader(socket.getInputStream(), readKey))
    }

    /** Sends a request and reads its response; blocks. */
    @Synchronized
    fun request(
        method: String, uri: String, body: ByteArray = ByteArray(0),
        headers: Map<String, String> = emptyMap(), protocol: String = "RTSP/1.0",
    ): Message {
        write(output, "$method $uri $protocol", headers + ("CSeq" to "${++cseq}"), body)
        return read(input) ?: throw EOFException("connection closed")
    }

    override fun close() = socket.close()

    companion object {
        fun write(out: OutputStream, startLine: String, headers: Map<String, String>, body: ByteArray) {
            val head = StringBuilder("$startLine\r\n")
            headers.forEach { (k, v) -> head.append("$k: $v\r\n") }
            head.append("Content-Length: ${body.size}\r\n\r\n")
            out.write(head.toString().toByteArray() + body)
            out.flush()
        }

        /** Reads one message; null at the end of the stream. */
        fun read(input: InputStream): Message? {
            val lines = mutableListOf<String>()
            val line = ByteArrayOutputStream()
            while (true) {
                val c = input.read()
                if (c < 0) return null
                if (c == '\n'.code) {
                    val l = line.toString(Charsets.UTF_8.name()).trimEnd('\r')
                    line.reset()
                    if (l.isEmpty()) { if (lines.isEmpty()) continue else break }
                    lines += l
                } else line.write(c)
            }
            val headers = lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val body = ByteArray(headers["content-length"]?.toInt() ?: 0)
            var off = 0
            while (off < body.size) {
                val n = input.read(body, off, body.size - off)
                if (n < 0) throw EOFException("body cut short")
                off += n
            }
            return Message(lines.first(), headers, body)
        }
    }
}

/** Encrypts what is flushed into frames of at most 1024 bytes. */
class FrameWriter(private val out: OutputStream, private val key: ByteArray) : OutputStream() {
    private val pending = ByteArrayOutputStream()
    private var counter = 0L

    override fun write(b: Int) = pending.write(b)
    override fun write(b: ByteArray, off: Int, len: Int) = pending.write(b, off, len)

    @Synchronized override fun flush() {
        val all = pending.toByteArray()
        pending.reset()
        var off = 0
        while (off < all.size) {
            val n = minOf(1024, all.size - off)
            val len = byteArrayOf(n.toByte(), (n shr 8).toByte())
            out.write(len + HapCrypto.seal(key, nonce(counter++), all.copyOfRange(off, off + n), len))
            off += n
        }
        out.flush()
    }
}

/** Decrypts the frames that [FrameWriter] makes; a wrong tag throws. */
class FrameReader(private val inp: InputStream, private val key: ByteArray) : InputStream() {
    private var buf = ByteArray(0)
    private var pos = 0
    private var counter = 0L

    override fun read(): Int {
        if (pos == buf.size && !fill()) return -1
        return buf[pos++].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (pos == buf.size && !fill()) return -1
        val n = minOf(len, buf.size - pos)
        System.arraycopy(buf, pos, b, off, n)
        pos += n
        return n
    }

    private fun fill(): Boolean {
        val len = readFully(2) ?: return false
        val n = (len[0].toInt() and 0xff) or ((len[1].toInt() and 0xff) shl 8)
        buf = HapCrypto.open(key, nonce(counter++), readFully(n + 16) ?: throw EOFException("frame cut short"), len)
        pos = 0
        return true
    }

    private fun readFully(n: Int): ByteArray? {
        val b = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = inp.read(b, off, n - off)
            if (r < 0) return if (off == 0) null else throw EOFException("frame cut short")
            off += r
        }
        return b
    }
}

/** The 64-bit little-endian frame counter as an 8-byte nonce. */
private fun nonce(counter: Long) = ByteArray(8) { (counter shr (8 * it)).toByte() }
