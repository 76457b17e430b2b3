package com.pridazo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Stand-in for a DLNA/UPnP media renderer on 127.0.0.1: serves its device description over HTTP.
 * With [sonos] it is a Sonos player instead: port 1400 and a Sonos description.
 */
class DlnaRenderer(val name: String, val sonos: Boolean = false) {
    val udn = "uuid:" + UUID.randomUUID()
    private val http = HttpServer.create(InetSocketAddress(LOOPBACK, if (sonos) 1400 else 0), 0)
    val location get() = "http://127.0.0.1:${http.address.port}/description.xml"
    val controlUrl get() = "http://127.0.0.1:${http.address.port}/AVTransport/control"

    fun start(): DlnaRenderer {
        http.createContext("/description.xml") { respond(it, 200, description()) }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun description() = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><device>
<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
<friendlyName>$name</friendlyName>
<manufacturer>${if (sonos) "Sonos, Inc." else "Stand-in Renderers"}</manufacturer>
<UDN>$udn</UDN>
<serviceList>
<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><controlURL>/RenderingControl/control</controlURL></service>
<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>/AVTransport/control</controlURL></service>
</serviceList></device></root>"""

    companion object {
        val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")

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
