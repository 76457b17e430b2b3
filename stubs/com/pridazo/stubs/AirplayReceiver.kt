/*
 * Unlike a real Apple TV, which renders what it receives, this receiver only stores it: decoded
 * audio goes to pcm and the pulled file to video, and nothing is shown or heard.
 */
package com.pridazo.stubs

import com.pridazo.sender.pairing.HapCrypto
import com.pridazo.sender.pairing.SecureChannel
import com.pridazo.sender.pairing.Srp
import com.pridazo.sender.pairing.Tlv8
import com.pridazo.sender.pairing.Tlv8.ENCRYPTED_DATA
import com.pridazo.sender.pairing.Tlv8.ERROR
import com.pridazo.sender.pairing.Tlv8.IDENTIFIER
import com.pridazo.sender.pairing.Tlv8.PROOF
import com.pridazo.sender.pairing.Tlv8.PUBLIC_KEY
import com.pridazo.sender.pairing.Tlv8.SALT
import com.pridazo.sender.pairing.Tlv8.SIGNATURE
import com.pridazo.sender.pairing.Tlv8.STATE
import com.dd.plist.BinaryPropertyListWriter
import com.dd.plist.NSData
import com.dd.plist.NSDictionary
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/**
 * Stand-in for an AirPlay receiver (an Apple TV) on 127.0.0.1. It shows (prints) its PIN when it
 * starts and on pair-pin-start, answers HomeKit pair-setup (SRP-6a) and pair-verify, then serves RTSP over the
 * encrypted channel: ANNOUNCE, SETUP, RECORD, SET_PARAMETER (volume), TEARDOWN. The RTP
 * audio it receives is decrypted, ALAC-decoded and kept as little-endian PCM in [pcm]. On the same
 * channel it plays video: POST /play pulls the URL as a player does (into [video]), it plays for
 * [playSeconds], GET /playback-info tells where it is, POST /stop stops; at the end it sends a
 * "stopped, ended" event message (a bplist in a bplist).
 */
class AirplayReceiver(val name: String = "Stand-in Apple TV") {
    private val server = ServerSocket(0, 50, DlnaRenderer.LOOPBACK)
    val port: Int get() = server.localPort
    /**
     * One fixed device id for every instance, where each real receiver has its own.
     */
    val deviceId = "58:55:CA:1A:E2:88"
    private val seed = HapCrypto.newSeed()
    private val ltpk = HapCrypto.edPublic(seed)
    /** Paired controllers' long-term public keys, by their pairing id. */
    private val controllers = ConcurrentHashMap<String, ByteArray>()

    val pin = "%04d".format(HapCrypto.random.nextInt(10_000))
    /** The RTSP methods received, in order. */
    val requests = CopyOnWriteArrayList<String>()
    /** The PCM decoded from the audio packets, little-endian. */
    val pcm = ByteArrayOutputStream()
    /** The volume that SET_PARAMETER set, in dB (-144 is mute). */
    @Volatile var volumeDb: Float? = null
    /** When set, SET_PARAMETER volume is refused. */
    @Volatile var refuseVolume = false

    fun start(): AirplayReceiver {
        println("[$name] on 127.0.0.1:$port, PIN $pin")
        thread(isDaemon = true, name = "stand-in-airplay") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { Connection(s).serve() }
            }
        }
        return this
    }

    fun stop() = server.close()

    /** Makes the receiver known on the network, through the platform's mDNS. */
    fun announce() = NsdPlatform.announce("_airplay._tcp", name, port, mapOf("deviceid" to deviceId, "model" to "AppleTV6,2"))

    fun pcmBytes(): ByteArray = synchronized(pcm) { pcm.toByteArray() }

    val video = ByteArrayOutputStream()
    var playSeconds = 2.0
    @Volatile private var videoLoaded = false
    @Volatile private var playStart = 0L

    private inner class Connection(socket: Socket) {
        private val ch = SecureChannel(socket)
        private var salt = ByteArray(0)
        private var v = BigInteger.ZERO
        private var b = BigInteger.ZERO
        private var bigB = BigInteger.ZERO
        private var srpKey = ByteArray(0)
        private var shared = ByteArray(0)
        private var verifyKey = ByteArray(0)
        private var myPub = ByteArray(0)
        private var theirPub = ByteArray(0)
        private var audio: AudioSink? = null
        private var codec = ""
        private var aesKey = ByteArray(0)

        fun serve() = try {
            while (true) {
                val req = SecureChannel.read(ch.input) ?: break
                val (method, uri) = req.startLine.split(' ')
                // The app's answers to this receiver's event messages.
                if (method.startsWith("HTTP/")) continue
                when (uri) {
                    "/play" -> play(req)
                    "/playback-info" -> {
                        // Position and duration come from the wall clock and playSeconds, not from
                        // the file, which is never decoded; a real player reports where its
                        // playback actually is.
                        val pos = if (videoLoaded) minOf(playSeconds, (System.currentTimeMillis() - playStart) / 1000.0) else 0.0
                        val info = NSDictionary().apply { put("duration", if (videoLoaded) playSeconds else 0.0); put("position", pos); put("rate", 1.0) }
                        reply(req, 200, info.toXMLPropertyList().toByteArray(), "Content-Type" to "text/x-apple-plist+xml")
                    }
                    "/stop" -> { player?.interrupt(); reply(req, 200) }
                    "/pair-pin-start" -> {
                        println("[$name] shows PIN $pin")
                        reply(req, 200)
                    }
                    "/pair-setup" -> reply(req, 200, pairSetup(Tlv8.decode(req.body)))
                    "/pair-verify" -> {
                        val m = Tlv8.decode(req.body)
                        val out = pairVerify(m)
                        reply(req, 200, out)
                        if (m[STATE]!![0].toInt() == 3 && ERROR !in Tlv8.decode(out)) {
                            ch.encrypt(
                                HapCrypto.hkdf(shared, "Control-Salt", "Control-Read-Encryption-Key"),
                                HapCrypto.hkdf(shared, "Control-Salt", "Control-Write-Encryption-Key"),
                            )
                        }
                    }
                    else -> rtsp(method, req)
                }
            }
        } catch (e: Exception) {
            println("[$name] connection ends: $e")
        } finally {
            audio?.close()
            ch.close()
        }

        @Volatile private var player: Thread? = null

        private fun play(req: SecureChannel.Message) {
            val url = Regex("Content-Location: (\\S+)").find(String(req.body))!!.groupValues[1]
            reply(req, 200)
            player = thread(isDaemon = true, name = "stand-in-video") {
                try {
                    DlnaRenderer.pull(url, video)
                    videoLoaded = true
                    playStart = System.currentTimeMillis()
                    Thread.sleep((playSeconds * 1000).toLong())
                    event("stopped", "ended")
                } catch (e: Exception) {
                    // Stopped.
                }
            }
        }

        /** Sends an event message: a bplist whose params.data holds the event, itself a bplist. */
        private fun event(name: String, reason: String) {
            fun time(s: Double) = NSDictionary().apply { put("value", (s * 600).toLong()); put("timescale", 600) }
            val inner = NSDictionary().apply {
                put("type", "playbackState"); put("name", name); put("reason", reason)
                put("params", NSDictionary().apply { put("rate", 0); put("position", time(playSeconds)); put("duration", time(playSeconds)) })
            }
            val outer = NSDictionary().apply { put("params", NSDictionary().apply { put("data", NSData(BinaryPropertyListWriter.writeToArray(inner))) }) }
            synchronized(ch) { SecureChannel.write(ch.output, "POST /event HTTP/1.1", emptyMap(), BinaryPropertyListWriter.writeToArray(outer)) }
        }

        private fun reply(req: SecureChannel.Message, status: Int, body: ByteArray = ByteArray(0), vararg headers: Pair<String, String>) = synchronized(ch) {
            val proto = req.startLine.substringAfterLast(' ')
            SecureChannel.write(ch.output, "$proto $status ${if (status == 200) "OK" else "Error"}",
                mapOf("CSeq" to req.headers["cseq"].orEmpty(), *headers), body)
        }

        private fun error(state: Int) = Tlv8.encode(STATE to byteArrayOf(state.toByte()), ERROR to byteArrayOf(2))

        private fun pairSetup(m: Map<Int, ByteArray>): ByteArray = when (m.getValue(STATE)[0].toInt()) {
            1 -> {
                val p = pin
                salt = ByteArray(16).also(HapCrypto.random::nextBytes)
                v = Srp.g.modPow(Srp.x(salt, p), Srp.N)
                b = BigInteger(1, ByteArray(32).also(HapCrypto.random::nextBytes))
                bigB = Srp.k.multiply(v).add(Srp.g.modPow(b, Srp.N)).mod(Srp.N)
                Tlv8.encode(STATE to byteArrayOf(2), SALT to salt, PUBLIC_KEY to Srp.bytes(bigB))
            }
            3 -> {
                val a = Srp.int(m.getValue(PUBLIC_KEY))
                val s = a.multiply(v.modPow(Srp.u(a, bigB), Srp.N)).modPow(b, Srp.N)
                val key = Srp.hash(Srp.bytes(s))
                val m1 = m.getValue(PROOF)
                if (!m1.contentEquals(Srp.proof(salt, a, bigB, key))) error(4)
                else {
                    srpKey = key
                    Tlv8.encode(STATE to byteArrayOf(4), PROOF to Srp.serverProof(a, m1, key))
                }
            }
            5 -> {
                val enc = HapCrypto.hkdf(srpKey, "Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info")
                val theirs = Tlv8.decode(HapCrypto.open(enc, HapCrypto.nonce("PS-Msg05"), m.getValue(ENCRYPTED_DATA)))
                val id = theirs.getValue(IDENTIFIER)
                val pk = theirs.getValue(PUBLIC_KEY)
                val x = HapCrypto.hkdf(srpKey, "Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info")
                if (!HapCrypto.verify(pk, x + id + pk, theirs.getValue(SIGNATURE))) error(6)
                else {
                    controllers[String(id)] = pk
                    val accX = HapCrypto.hkdf(srpKey, "Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info")
                    val idBytes = deviceId.toByteArray()
                    val mine = Tlv8.encode(IDENTIFIER to idBytes, PUBLIC_KEY to ltpk, SIGNATURE to HapCrypto.sign(seed, accX + idBytes + ltpk))
                    Tlv8.encode(STATE to byteArrayOf(6), ENCRYPTED_DATA to HapCrypto.seal(enc, HapCrypto.nonce("PS-Msg06"), mine))
                }
            }
            else -> error(2)
        }

        private fun pairVerify(m: Map<Int, ByteArray>): ByteArray = when (m.getValue(STATE)[0].toInt()) {
            1 -> {
                theirPub = m.getValue(PUBLIC_KEY)
                val secret = HapCrypto.newSeed()
                myPub = HapCrypto.xPublic(secret)
                shared = HapCrypto.xShared(secret, theirPub)
                verifyKey = HapCrypto.hkdf(shared, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info")
                val idBytes = deviceId.toByteArray()
                val mine = Tlv8.encode(IDENTIFIER to idBytes, SIGNATURE to HapCrypto.sign(seed, myPub + idBytes + theirPub))
                Tlv8.encode(STATE to byteArrayOf(2), PUBLIC_KEY to myPub, ENCRYPTED_DATA to HapCrypto.seal(verifyKey, HapCrypto.nonce("PV-Msg02"), mine))
            }
            3 -> {
                val theirs = Tlv8.decode(HapCrypto.open(verifyKey, HapCrypto.nonce("PV-Msg03"), m.getValue(ENCRYPTED_DATA)))
                val id = theirs.getValue(IDENTIFIER)
                val pk = controllers[String(id)]
                if (pk == null || !HapCrypto.verify(pk, theirPub + id + myPub, theirs.getValue(SIGNATURE))) error(4)
                else Tlv8.encode(STATE to byteArrayOf(4))
            }
            else -> error(2)
        }

        private fun rtsp(method: String, req: SecureChannel.Message) {
            requests += method
            // RECORD always answers with a fixed Audio-Latency of 11025, and any method not listed
            // here, such as OPTIONS, FLUSH or GET_PARAMETER, gets 501; real receivers answer those
            // methods.
            when (method) {
                "ANNOUNCE" -> {
                    val sdp = String(req.body)
                    fun attr(name: String) = Regex("a=$name:(\\S+)").find(sdp)?.groupValues?.get(1)
                    codec = Regex("a=rtpmap:96 (\\S+)").find(sdp)?.groupValues?.get(1).orEmpty()
                    aesKey = Base64.getDecoder().decode(attr("aeskey")) + Base64.getDecoder().decode(attr("aesiv"))
                    reply(req, 200)
                }
                "SETUP" -> {
                    val sink = AudioSink(aesKey, codec == "AppleLossless").also { audio = it }
                    // The timing port given is the control port, and no timing requests are ever
                    // sent from it, whereas a real receiver keeps a separate timing exchange with
                    // the sender.
                    reply(req, 200, headers = arrayOf("Session" to "1",
                        "Transport" to "RTP/AVP/UDP;unicast;mode=record;server_port=${sink.dataPort};control_port=${sink.controlPort};timing_port=${sink.controlPort}"))
                }
                "SET_PARAMETER" -> {
                    val db = Regex("volume:\\s*(-?[0-9.]+)").find(String(req.body))?.groupValues?.get(1)?.toFloat()
                    if (db == null || refuseVolume) reply(req, 451) else { volumeDb = db; reply(req, 200) }
                }
                "RECORD" -> reply(req, 200, headers = arrayOf("Audio-Latency" to "11025"))
                "TEARDOWN" -> { audio?.close(); audio = null; reply(req, 200) }
                else -> reply(req, 501)
            }
        }
    }

    /** The UDP side of one session: audio on the data port, sync and retransmits on the control port. */
    private inner class AudioSink(key: ByteArray, private val alac: Boolean) {
        private val data = DatagramSocket(0, DlnaRenderer.LOOPBACK)
        private val control = DatagramSocket(0, DlnaRenderer.LOOPBACK)
        val dataPort get() = data.localPort
        val controlPort get() = control.localPort
        private val aes = SecretKeySpec(key.copyOf(16), "AES")
        private val ivSpec = IvParameterSpec(key.copyOfRange(16, 32))

        init {
            thread(isDaemon = true) { receive(data) { take(it) } }
            // 0x56: a retransmitted packet, after a four-byte header.
            thread(isDaemon = true) { receive(control) { if ((it[1].toInt() and 0x7f) == 0x56) take(it.copyOfRange(4, it.size)) } }
        }

        private fun receive(s: DatagramSocket, handle: (ByteArray) -> Unit) {
            val buf = ByteArray(8192)
            while (!s.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                runCatching { s.receive(p) }.onFailure { return }
                handle(buf.copyOf(p.length))
            }
        }

        private fun take(packet: ByteArray) {
            val payload = packet.copyOfRange(12, packet.size)
            val whole = payload.size / 16 * 16
            if (whole > 0) Cipher.getInstance("AES/CBC/NoPadding").apply { init(Cipher.DECRYPT_MODE, aes, ivSpec) }.doFinal(payload, 0, whole, payload, 0)
            val out = if (alac) decodeAlac(payload) else ByteArray(payload.size) { payload[it xor 1] }
            synchronized(pcm) { pcm.write(out) }
        }

        /** Decodes an uncompressed ALAC frame to little-endian PCM; compressed frames are not taken. */
        private fun decodeAlac(f: ByteArray): ByteArray {
            var bit = 0
            fun read(n: Int): Int {
                var v = 0
                repeat(n) { v = (v shl 1) or ((f[bit shr 3].toInt() shr (7 - (bit and 7))) and 1); bit++ }
                return v
            }
            val channels = read(3) + 1
            read(4); read(12)
            val hasSize = read(1) == 1
            read(2)
            // A compressed frame throws here and ends that socket's receive thread, while a real
            // receiver decodes compressed ALAC.
            check(read(1) == 1) { "compressed ALAC frame" }
            val frames = if (hasSize) read(32) else 352
            return ByteArray(frames * channels * 2).also { out ->
                for (i in 0 until frames * channels) { val s = read(16); out[2 * i] = s.toByte(); out[2 * i + 1] = (s shr 8).toByte() }
            }
        }

        fun close() { data.close(); control.close() }
    }
}
