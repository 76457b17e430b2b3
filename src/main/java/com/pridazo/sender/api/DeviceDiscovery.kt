/*
 * Runs two discoveries side by side and reports both through one DeviceListener on the main
 * thread. start registers NsdManager listeners for the _airplay and _raop types and queues each
 * found service for resolution one at a time. Resolved services are stored as AirDevice entries
 * keyed by type and name. start also launches a daemon thread that sends SSDP M-SEARCH rounds and
 * reads the replies and NOTIFY messages. A renderer is dropped on ssdp:byebye or after
 * MISSED_ROUNDS silent rounds. stop clears running, which also drops reports already queued, and
 * closes the socket so the loop ends.
 */
package com.pridazo.sender.api

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.concurrent.thread

/**
 * Finds AirPlay receivers through the platform's mDNS (NsdManager) and DLNA/Sonos renderers
 * through SSDP, and tells [listener] on the main thread. M-SEARCH goes to [ssdpTarget] ("host:port").
 */
class DeviceDiscovery(context: Context, private val listener: DeviceListener, private val ssdpTarget: String = SSDP_MULTICAST) {
    /**
     * Every listener call goes through this main-looper handler by way of report.
     */
    private val main = Handler(Looper.getMainLooper())
    private val nsd = context.getSystemService(NsdManager::class.java)
    private val nsdListeners = mutableListOf<NsdManager.DiscoveryListener>()
    /** AirPlay receivers by service type and name, for onServiceLost. */
    private val airplay = HashMap<String, AirDevice>()
    /**
     * toResolve and resolving are guarded by the instance lock that resolve and resolveNext take.
     * resolving stays true while a resolve is in flight.
     */
    private val toResolve = ArrayDeque<NsdServiceInfo>()
    private var resolving = false
    /**
     * running is read on the SSDP thread, on NSD callback threads and on the main thread, hence
     * volatile.
     */
    @Volatile private var running = false
    @Volatile private var socket: DatagramSocket? = null
    /** Lets the renderers' multicast NOTIFY messages (alive, byebye) through to the app. */
    private val multicastLock = context.getSystemService(WifiManager::class.java).createMulticastLock("pridazo:ssdp")

    fun start() {
        running = true
        multicastLock.acquire()
        // Each service type gets its own listener, and all are kept so that stop can unregister
        // each one.
        for (type in listOf(AIRPLAY, RAOP)) {
            val l = nsdListener()
            nsdListeners += l
            nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, l)
        }
        thread(isDaemon = true, name = "pridazo-ssdp") { ssdpLoop() }
    }

    fun stop() {
        running = false
        // runCatching absorbs the IllegalArgumentException that stopServiceDiscovery throws for a
        // listener that is not registered.
        nsdListeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } }
        nsdListeners.clear()
        // Closing the socket makes a blocked receive throw. Since running is already false,
        // ssdpLoop then ends without reporting a failure.
        socket?.close()
        if (multicastLock.isHeld) multicastLock.release()
    }

    private fun report(call: () -> Unit) {
        // running is checked again when the posted call runs, so nothing reaches the listener
        // after stop, even if it was queued before.
        main.post { if (running) call() }
    }

    private fun nsdListener() = object : NsdManager.DiscoveryListener {
        override fun onServiceFound(info: NsdServiceInfo) = resolve(info)
        override fun onServiceLost(info: NsdServiceInfo) {
            // Only stored devices are reported lost. A _raop service skipped as a duplicate has no
            // entry, so losing it reports nothing.
            val gone = synchronized(airplay) { airplay.remove(key(info)) }
            if (gone != null) report { listener.onDeviceLost(gone) }
        }
        override fun onStartDiscoveryFailed(type: String, code: Int) = report { listener.onDiscoveryFailed("$type ($code)") }
        override fun onStopDiscoveryFailed(type: String, code: Int) {}
        override fun onDiscoveryStarted(type: String) {}
        override fun onDiscoveryStopped(type: String) {}
    }

    /**
     * Example: type "_airplay._tcp." and name "Room" give "_airplay._tcp/Room". Trimming the dots
     * makes the keys from found and lost callbacks match.
     */
    private fun key(info: NsdServiceInfo) = info.serviceType.trim('.') + "/" + info.serviceName

    // The platform resolves one service at a time, so found services wait their turn.
    @Synchronized private fun resolve(info: NsdServiceInfo) {
        toResolve.addLast(info)
        if (!resolving) resolveNext()
    }

    @Synchronized private fun resolveNext() {
        // An empty queue clears resolving, so the next resolve starts a new chain; otherwise the
        // chain goes on from each resolve callback.
        val info = toResolve.removeFirstOrNull()
        resolving = info != null
        if (info == null) return
        nsd.resolveService(info, object : NsdManager.ResolveListener {
            override fun onServiceResolved(r: NsdServiceInfo) { resolved(r); resolveNext() }
            // A failed resolve also moves on to the next service, so one failure does not stall
            // the queue.
            override fun onResolveFailed(i: NsdServiceInfo, code: Int) = resolveNext()
        })
    }

    private fun resolved(r: NsdServiceInfo) {
        // A service resolved without a host is dropped.
        val host = r.host?.hostAddress ?: return
        // TXT values are decoded as strings, and a key whose value is null maps to an empty
        // string.
        val txt = r.attributes.mapValues { (_, v) -> v?.let { String(it) }.orEmpty() }
        // A RAOP service is named "<device id>@<name>" and says its model under "am".
        val raop = RAOP.trim('.') in r.serviceType
        // Example: the RAOP name "AA:BB@Kitchen" with no deviceid gives the id "AABB" and the name
        // "Kitchen". Stripping colons and upper-casing lets ids from both service types compare
        // equal.
        val id = (txt["deviceid"] ?: if (raop) r.serviceName.substringBefore('@') else r.serviceName)
            .replace(":", "").uppercase()
        // A model starting with "AudioAccessory" marks a HomePod; with no model the type is
        // AIRPLAY.
        val model = txt["model"] ?: txt["am"].orEmpty()
        val d = AirDevice(
            id, if (raop) r.serviceName.substringAfter('@') else r.serviceName, host,
            if (model.startsWith("AudioAccessory")) DeviceType.HOMEPOD else DeviceType.AIRPLAY, port = r.port,
        )
        synchronized(airplay) {
            // _raop adds only the receivers that _airplay does not list.
            if (raop && airplay.values.any { it.id == id }) return
            airplay[key(r)] = d
        }
        // The report is posted after the lock is released, so the listener never runs while
        // airplay is locked.
        report { listener.onDeviceFound(d) }
    }

    private fun ssdpLoop() {
        val (host, port) = ssdpTarget.substringBeforeLast(':') to ssdpTarget.substringAfterLast(':').toInt()
        val target = InetSocketAddress(host, port)
        // Renderer by description URL, with the rounds it has missed.
        val seen = HashMap<String, Pair<AirDevice, Int>>()
        try {
            // On the multicast group the socket also hears the renderers' NOTIFY messages.
            val s = if (target.address.isMulticastAddress) MulticastSocket(port).apply { joinGroup(target.address) } else DatagramSocket()
            socket = s
            s.use {
                // The 300 ms timeout lets the inner loop check running and the round deadline
                // again between datagrams.
                s.soTimeout = 300
                while (running) {
                    // Each round sends one M-SEARCH, then listens for ROUND_MS (4 s) and collects
                    // every location heard.
                    s.send(DatagramPacket(M_SEARCH, M_SEARCH.size, target))
                    val heard = HashSet<String>()
                    val until = System.currentTimeMillis() + ROUND_MS
                    while (running && System.currentTimeMillis() < until) {
                        val p = DatagramPacket(ByteArray(2048), 2048)
                        try { s.receive(p) } catch (e: SocketTimeoutException) { continue }
                        val h = headers(String(p.data, 0, p.length))
                        if (h["nts"] == "ssdp:byebye") {
                            // The UDN is the USN up to "::". It is compared with the id that
                            // describe took from the UDN tag.
                            val udn = h["usn"].orEmpty().substringBefore("::")
                            seen.entries.firstOrNull { it.value.first.id == udn }?.let { e ->
                                seen.remove(e.key); report { listener.onDeviceLost(e.value.first) }
                            }
                            continue
                        }
                        // Messages without a location header are skipped.
                        val loc = h["location"] ?: continue
                        heard += loc
                        // Every device on the group says NOTIFY; only renderers (with AVTransport) are listed.
                        if (loc !in seen) describe(loc)?.takeIf { it.controlUrl != null }?.let { d -> seen[loc] = d to 0; report { listener.onDeviceFound(d) } }
                    }
                    // A renderer silent for MISSED_ROUNDS searches in a row is gone.
                    for ((loc, v) in seen.entries.toList()) {
                        // Example with MISSED_ROUNDS = 3: a renderer heard in round 1 but silent
                        // in rounds 2, 3 and 4 counts 1, 2, then 3. It is reported lost at the end
                        // of round 4.
                        val missed = if (loc in heard) 0 else v.second + 1
                        if (missed >= MISSED_ROUNDS) { seen.remove(loc); report { listener.onDeviceLost(v.first) } }
                        else seen[loc] = v.first to missed
                    }
                }
            }
        } catch (e: IOException) {
            // Once stop has run, the closed socket's error is expected and is not reported.
            if (running) report { listener.onDiscoveryFailed("SSDP: ${e.message}") }
        }
    }

    /**
     * The first line, the status or request line, is skipped. Header names are lower-cased, so
     * "LOCATION" and "Location" both land under "location". A value keeps any later colons, as in
     * a URL.
     */
    private fun headers(msg: String): Map<String, String> = msg.lineSequence().drop(1)
        .filter { ':' in it }
        .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }

    companion object {
        const val SSDP_MULTICAST = "239.255.255.250:1900"
        private const val AIRPLAY = "_airplay._tcp"
        private const val RAOP = "_raop._tcp"
        private const val ROUND_MS = 4_000L
        private const val MISSED_ROUNDS = 3
        /**
         * MX 2 lets renderers spread their replies over up to 2 seconds, inside the 4-second
         * round.
         */
        private val M_SEARCH = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n" +
            "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").toByteArray()

    /** Reads a renderer's description: its name, Sonos or not, and its AVTransport control URL. */
    fun describe(location: String, connectMs: Int = 3000, readMs: Int = 3000): AirDevice? = runCatching {
        // Blocks on the network for up to both timeouts. Any failure, including a bad URL or
        // unreadable body, becomes null through runCatching.
        val xml = (URL(location).openConnection() as HttpURLConnection).run {
            connectTimeout = connectMs; readTimeout = readMs
            inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        }
        // Relative control URLs resolve against URLBase when it is present, and against the
        // description location otherwise.
        val base = URL(tag(xml, "URLBase") ?: location)
        // Takes the first service block whose type contains ":AVTransport:". Without one,
        // controlUrl stays null and ssdpLoop does not list the device.
        val avt = Regex("<service>(.*?)</service>", RegexOption.DOT_MATCHES_ALL).findAll(xml)
            .map { it.groupValues[1] }.firstOrNull { tag(it, "serviceType")?.contains(":AVTransport:") == true }
        val sonos = tag(xml, "manufacturer").orEmpty().contains("Sonos", ignoreCase = true)
        // A missing friendlyName makes describe return null, and a missing UDN falls back to the
        // location as the id.
        AirDevice(
            tag(xml, "UDN") ?: location, tag(xml, "friendlyName") ?: return null, URL(location).host,
            if (sonos) DeviceType.SONOS else DeviceType.DLNA, avt?.let { tag(it, "controlURL") }?.let { URL(base, it).toString() },
        )
    }.getOrNull()

    /**
     * The match is non-greedy and spans lines, so the first element of that name wins. &amp; is
     * decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    private fun tag(xml: String, name: String): String? =
        Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(xml)?.groupValues?.get(1)?.trim()
            ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&apos;", "'")?.replace("&amp;", "&")
    }
}
