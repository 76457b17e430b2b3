/*
 * Sends UPnP AVTransport SOAP actions to one renderer and parses the few replies the caster needs.
 * Every public method goes through call, which builds the envelope with InstanceID 0, POSTs it,
 * and returns the response body or null. Failures set lastError instead of throwing. After
 * release, every call returns null without touching the network. Top-level helpers escape XML,
 * build DIDL-Lite metadata, and probe a host for a Sonos player through DeviceDiscovery.describe.
 */
package com.pridazo.sender.dlna

import com.pridazo.sender.api.DeviceDiscovery
import com.pridazo.sender.api.DeviceType
import java.net.HttpURLConnection
import java.net.URL

/** UPnP AVTransport control of one renderer, through its [controlUrl]. Every call blocks. */
class DlnaController(private val controlUrl: String) {
    /** What the last failed call reported. */
    @Volatile var lastError: String? = null
    /**
     * Set by release and checked at the start of each call; a call already past that check still
     * completes.
     */
    @Volatile private var released = false

    /**
     * Both the URL and the DIDL are escaped because they travel as text inside the SOAP body.
     */
    fun setUri(url: String, didl: String): Boolean =
        call("SetAVTransportURI", "<CurrentURI>${xmlEscape(url)}</CurrentURI><CurrentURIMetaData>${xmlEscape(didl)}</CurrentURIMetaData>") != null

    /**
     * Speed 1 is normal playback.
     */
    fun play(): Boolean = call("Play", "<Speed>1</Speed>") != null

    /** (position, duration) in seconds, null when the renderer does not answer. */
    fun getPositionInfo(): Pair<Double, Double>? = call("GetPositionInfo")?.let {
        (seconds(tag(it, "RelTime")) ?: return null) to (seconds(tag(it, "TrackDuration")) ?: 0.0)
    }

    /** The renderer's CurrentTransportState, null when it does not answer. */
    fun getTransportInfo(): String? = call("GetTransportInfo")?.let { tag(it, "CurrentTransportState") }

    fun stop() {
        // The result is ignored, but a failure still sets lastError.
        call("Stop")
    }

    /** After release the controller sends nothing more. */
    fun release() {
        released = true
    }

    private fun call(action: String, args: String = ""): String? {
        if (released) return null
        val body = """<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" """ +
            """s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:$action xmlns:u="$AVT">""" +
            "<InstanceID>0</InstanceID>$args</u:$action></s:Body></s:Envelope>"
        return try {
            val c = URL(controlUrl).openConnection() as HttpURLConnection
            c.connectTimeout = 3000
            c.readTimeout = 5000
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            c.setRequestProperty("SOAPACTION", "\"$AVT#$action\"")
            c.outputStream.use { it.write(body.toByteArray()) }
            // Only HTTP 200 counts as success. Otherwise the errorDescription from the fault body,
            // if there is one, goes into lastError.
            if (c.responseCode == 200) c.inputStream.use { String(it.readBytes()) }
            else null.also { lastError = "$action: HTTP ${c.responseCode} ${c.errorStream?.use { e -> tag(String(e.readBytes()), "errorDescription") }.orEmpty()}" }
        } catch (e: Exception) {
            lastError = "$action: ${e.message}"
            null
        }
    }

    private companion object {
        const val AVT = "urn:schemas-upnp-org:service:AVTransport:1"

        /**
         * Unlike DeviceDiscovery's tag, this one neither trims the value nor decodes entities.
         */
        fun tag(xml: String, name: String) = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(xml)?.groupValues?.get(1)

        /** "H:MM:SS" with an optional fraction; null for NOT_IMPLEMENTED and the like. */
        fun seconds(t: String?): Double? {
            // Example: "0:01:30.5" gives 0*3600 + 1*60 + 30.5 = 90.5. Anything that is not three
            // numeric parts gives null.
            val p = t?.split(':')?.takeIf { it.size == 3 } ?: return null
            return (p[0].toDoubleOrNull() ?: return null) * 3600 + (p[1].toDoubleOrNull() ?: return null) * 60 + (p[2].toDoubleOrNull() ?: return null)
        }
    }
}

/**
 * & is replaced first so that the entities added after it are not escaped again; single quotes are
 * left as they are.
 */
fun xmlEscape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** DIDL-Lite metadata for SetAVTransportURI; a [size] below 0 is left out (a live stream). */
fun buildDidl(title: String, url: String, mimeType: String, isVideo: Boolean, size: Long): String =
    """<DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" xmlns:dc="http://purl.org/dc/elements/1.1/" """ +
        """xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/"><item id="0" parentID="-1" restricted="1">""" +
        "<dc:title>${xmlEscape(title)}</dc:title><upnp:class>object.item.${if (isVideo) "videoItem" else "audioItem.musicTrack"}</upnp:class>" +
        """<res protocolInfo="http-get:*:$mimeType:*"${if (size >= 0) " size=\"$size\"" else ""}>${xmlEscape(url)}</res></item></DIDL-Lite>"""

/** Looks for a Sonos player at [host]:1400: (AVTransport control URL or null, reason). */
fun probeSonosWithReason(host: String, connectTimeoutMs: Int, readTimeoutMs: Int): Pair<String?, String> {
    // Blocks for up to the given timeouts while fetching the fixed description path on port 1400.
    val d = DeviceDiscovery.describe("http://$host:1400/xml/device_description.xml", connectTimeoutMs, readTimeoutMs)
        ?: return null to "no description at :1400"
    return when {
        // Type is checked before controlUrl, so a renderer that is not Sonos gets that reason even
        // when it has AVTransport.
        d.type != DeviceType.SONOS -> null to "not a Sonos player"
        d.controlUrl == null -> null to "no AVTransport"
        else -> d.controlUrl to "ok"
    }
}
