package com.pridazo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Stand-in for a DLNA/UPnP media renderer on 127.0.0.1: serves its device description and answers
 * AVTransport SOAP. Told to play a URL, it pulls it as a player does: a file
 * in Range requests, then it "plays" for [playSeconds] and stops at the end; a live stream or an
 * HLS playlist's segments for as long as it plays. What it read is in [received]. With [sonos] it is a Sonos player instead:
 * port 1400 and a Sonos description.
 */
class DlnaRenderer(val name: String, val sonos: Boolean = false) {
    val udn = "uuid:" + UUID.randomUUID()
    private val http = HttpServer.create(InetSocketAddress(LOOPBACK, if (sonos) 1400 else 0), 0)
    val location get() = "http://127.0.0.1:${http.address.port}/xml/device_description.xml"
    val controlUrl get() = "http://127.0.0.1:${http.address.port}/AVTransport/control"
    val actions = CopyOnWriteArrayList<String>()
    val received = ByteArrayOutputStream()
    /** The HLS playlists it read, in order. */
    val playlists = CopyOnWriteArrayList<String>()
    @Volatile var uri: String? = null
    @Volatile var state = "NO_MEDIA_PRESENT"
    var playSeconds = 3.0
    @Volatile private var playing: Thread? = null
    @Volatile private var playStart = 0L
    @Volatile private var duration = 0.0

    fun start(): DlnaRenderer {
        http.createContext("/xml/device_description.xml") { respond(it, 200, description()) }
        http.createContext("/AVTransport/control", ::soap)
        http.start()
        return this
    }

    fun stop() {
        playing?.interrupt()
        http.stop(0)
    }

    fun receivedBytes(): ByteArray = synchronized(received) { received.toByteArray() }

    private fun soap(ex: HttpExchange) {
        val action = ex.requestHeaders.getFirst("SOAPACTION").orEmpty().trim('"').substringAfter('#')
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        fun arg(n: String) = Regex("<$n>(.*?)</$n>", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1)
            ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&amp;", "&")
        actions += action
        val out = when (action) {
            "SetAVTransportURI" -> { playing?.interrupt(); uri = arg("CurrentURI"); state = "STOPPED"; "" }
            "Play" -> { play(); "" }
            "Stop" -> { playing?.interrupt(); state = "STOPPED"; "" }
            "GetTransportInfo" -> "<CurrentTransportState>$state</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>"
            "GetPositionInfo" -> "<Track>1</Track><TrackDuration>${hms(duration)}</TrackDuration><RelTime>${hms(position())}</RelTime>"
            else -> return respond(ex, 500, "<s:Envelope><s:Body><s:Fault><detail><UPnPError><errorCode>401</errorCode>" +
                "<errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>")
        }
        respond(ex, 200, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
            "<u:${action}Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">$out</u:${action}Response></s:Body></s:Envelope>")
    }

    private fun position() = if (state == "PLAYING" || duration > 0) minOf(duration, (System.currentTimeMillis() - playStart) / 1000.0) else 0.0

    private fun hms(s: Double) = "%d:%02d:%02d".format(s.toInt() / 3600, s.toInt() / 60 % 60, s.toInt() % 60)

    /** Pulls [uri] as a player does, in a thread of its own. */
    private fun play() {
        val url = uri ?: return
        state = "PLAYING"
        duration = 0.0
        playStart = System.currentTimeMillis()
        playing = thread(isDaemon = true, name = "stand-in-player") {
            try {
                pull(url, received, playlists)
                // The file is read: it plays for playSeconds, then the renderer stops at its end.
                duration = playSeconds
                Thread.sleep(maxOf(0, (playSeconds * 1000).toLong() - (System.currentTimeMillis() - playStart)))
                state = "STOPPED"
            } catch (e: Exception) {
                // Stopped, or the stream went away.
            }
        }
    }

    private fun description() = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><device>
<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
<friendlyName>$name</friendlyName>
<manufacturer>${if (sonos) "Sonos, Inc." else "Stand-in Renderers"}</manufacturer>
<UDN>$udn</UDN>
<serviceList>
<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>/AVTransport/control</controlURL></service>
</serviceList></device></root>"""

    companion object {
        val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")

        /**
         * Reads [url] as a player does: a file in Range requests to its end, a live stream until
         * interrupted, an HLS playlist again each second with each new segment of it.
         */
        fun pull(url: String, into: ByteArrayOutputStream, playlists: MutableList<String> = mutableListOf()) {
            if (url.substringBefore('?').endsWith(".m3u8")) {
                val seen = HashSet<String>()
                while (true) {
                    URL(url).readText().also { playlists += it }.lines().filter { it.isNotBlank() && !it.startsWith("#") && seen.add(it) }
                        .forEach { seg -> URL(URL(url), seg).readBytes().let { synchronized(into) { into.write(it) } } }
                    Thread.sleep(1000)
                }
            }
            var from = 0L
            while (true) {
                val c = URL(url).openConnection() as HttpURLConnection
                c.setRequestProperty("Range", "bytes=$from-${from + 65_535}")
                val total = c.getHeaderField("Content-Range")?.substringAfter('/')?.toLongOrNull()
                c.inputStream.use { inp ->
                    val buf = ByteArray(8192)
                    while (!Thread.currentThread().isInterrupted) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        synchronized(into) { into.write(buf, 0, n) }
                        from += n
                    }
                }
                // A live stream answers 200 and goes on until it is stopped.
                if (total == null || from >= total || Thread.currentThread().isInterrupted) return
            }
        }

        fun respond(ex: HttpExchange, code: Int, body: String, type: String = "text/xml; charset=utf-8") {
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }
}

/**
 * Stand-in for the SSDP multicast group on 127.0.0.1: each renderer in it answers an M-SEARCH for
 * media renderers, and a renderer that leaves says ssdp:byebye to those who searched.
 */
class SsdpGroup {
    private val socket = DatagramSocket(0, DlnaRenderer.LOOPBACK)
    private val members = mutableListOf<DlnaRenderer>()
    private val searchers = mutableSetOf<SocketAddress>()
    /** The address the app's SSDP setting points at. */
    val target get() = "127.0.0.1:${socket.localPort}"

    fun start(): SsdpGroup {
        thread(isDaemon = true, name = "stand-in-ssdp") {
            while (!socket.isClosed) {
                val p = DatagramPacket(ByteArray(2048), 2048)
                runCatching { socket.receive(p) }.onFailure { return@thread }
                val msg = String(p.data, 0, p.length)
                if (!msg.startsWith("M-SEARCH") || !("MediaRenderer" in msg || "ssdp:all" in msg)) continue
                synchronized(this) {
                    searchers += p.socketAddress
                    members.forEach {
                        send(p.socketAddress, "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: ${it.location}\r\n" +
                            "ST: $ST\r\nUSN: ${it.udn}::$ST\r\n\r\n")
                    }
                }
            }
        }
        return this
    }

    @Synchronized fun join(r: DlnaRenderer) { members += r }

    /** A device of any kind (a router, a NAS) says ssdp:alive to those who searched. */
    @Synchronized fun alive(location: String, usn: String) = searchers.forEach {
        send(it, "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: upnp:rootdevice\r\nNTS: ssdp:alive\r\nLOCATION: $location\r\nUSN: $usn::upnp:rootdevice\r\n\r\n")
    }

    @Synchronized fun leave(r: DlnaRenderer) {
        members -= r
        searchers.forEach { send(it, "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: $ST\r\nNTS: ssdp:byebye\r\nUSN: ${r.udn}::$ST\r\n\r\n") }
    }

    fun stop() = socket.close()

    private fun send(to: SocketAddress, msg: String) {
        val b = msg.toByteArray()
        socket.send(DatagramPacket(b, b.size, to))
    }

    private companion object {
        const val ST = "urn:schemas-upnp-org:device:MediaRenderer:1"
    }
}
