/*
 * Runs the receiver's pairing protocol over SecureChannel, carrying TLV8 payloads in HTTP POSTs.
 * pairSetup runs SRP from the PIN and checks the receiver's proof. It then swaps signed long-term
 * Ed25519 keys under a derived key and stores the receiver's key per host:port. pairVerify proves
 * that both sides hold those keys through an X25519 exchange and switches the connection to
 * encrypted traffic. The keys live in the SharedPreferences set on the companion, which must be
 * assigned before use. Each public pairing call reports progress through onStep and turns any
 * exception into a Failure step and false.
 */
package com.pridazo.sender.pairing

import android.content.SharedPreferences
import android.util.Base64
import com.pridazo.sender.pairing.Tlv8.ENCRYPTED_DATA
import com.pridazo.sender.pairing.Tlv8.ERROR
import com.pridazo.sender.pairing.Tlv8.IDENTIFIER
import com.pridazo.sender.pairing.Tlv8.METHOD
import com.pridazo.sender.pairing.Tlv8.PROOF
import com.pridazo.sender.pairing.Tlv8.PUBLIC_KEY
import com.pridazo.sender.pairing.Tlv8.SALT
import com.pridazo.sender.pairing.Tlv8.SIGNATURE
import com.pridazo.sender.pairing.Tlv8.STATE
import java.math.BigInteger
import java.util.UUID

/**
 * HomeKit-style pairing with an AirPlay receiver at [host]:[port]: PIN pair-setup (SRP-6a, then an
 * exchange of Ed25519 long-term keys) and pair-verify (X25519). After a pair-verify, [channel] is
 * the connection whose traffic the session keys encrypt.
 */
class PairingHandshake(private val host: String, private val port: Int) {
    /**
     * Progress messages for the caller; only attempt creates Failure, from the exception that
     * ended the attempt.
     */
    sealed class Step {
        abstract val message: String
        class Info(override val message: String) : Step()
        class Success(override val message: String) : Step()
        class Failure(override val message: String) : Step()
    }

    /**
     * Marks a refusal by the receiver or a failed check; attempt handles it like any other
     * exception.
     */
    private class Refused(message: String) : Exception(message)

    /** The encrypted channel of the last pair-verify. */
    @Volatile var channel: SecureChannel? = null
        private set

    /**
     * This host:port string names the stored receiver key, so the same receiver at another address
     * counts as unpaired.
     */
    private val peer = "$host:$port"

    /** Whether the receiver's key is kept from an earlier pair-setup. */
    val isPaired: Boolean get() = store().getString("ltpk.$peer", null) != null

    /** Asks the receiver to show a PIN; blocks. */
    fun requestPin(onStep: (Step) -> Unit): Boolean = attempt(onStep) {
        // The channel is closed after this one request, and only status 200 counts as accepted.
        SecureChannel(host, port).use { it.request("POST", "/pair-pin-start", protocol = HTTP) }.status == 200 ||
            throw Refused("pair-pin-start refused")
    }

    /** PIN pair-setup, then with [verifyAfter] a pair-verify; blocks. */
    fun pairSetup(pin: String, onStep: (Step) -> Unit, verifyAfter: Boolean): Boolean = attempt(onStep) {
        SecureChannel(host, port).use { ch ->
            onStep(Step.Info("pair-setup M1"))
            // M1 asks to start setup with method 0, and M2 returns the SRP salt and the receiver's
            // public value B.
            val m2 = post(ch, "/pair-setup", STATE to byteArrayOf(1), METHOD to byteArrayOf(0))
            val salt = m2.getValue(SALT)
            val b = Srp.int(m2.getValue(PUBLIC_KEY))
            // a is a fresh random 256-bit secret, and A = g^a mod N.
            val a = BigInteger(1, ByteArray(32).also(HapCrypto.random::nextBytes))
            val bigA = Srp.g.modPow(a, Srp.N)
            val x = Srp.x(salt, pin)
            // SRP-6a client secret: S = (B - k*g^x)^(a + u*x) mod N. The session key K is the hash
            // of S.
            val s = b.subtract(Srp.k.multiply(Srp.g.modPow(x, Srp.N))).mod(Srp.N)
                .modPow(a.add(Srp.u(bigA, b).multiply(x)), Srp.N)
            val key = Srp.hash(Srp.bytes(s))
            val m1 = Srp.proof(salt, bigA, b, key)
            onStep(Step.Info("pair-setup M3 (SRP proof)"))
            val m4 = post(ch, "/pair-setup", STATE to byteArrayOf(3), PUBLIC_KEY to Srp.bytes(bigA), PROOF to m1)
            // The receiver's M4 proof must equal the one computed from A, M1 and K.
            if (!m4.getValue(PROOF).contentEquals(Srp.serverProof(bigA, m1, key))) throw Refused("receiver proof does not match")
            onStep(Step.Info("pair-setup M5 (long-term keys)"))
            val encKey = HapCrypto.hkdf(key, "Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info")
            val (id, seed) = identity()
            val ltpk = HapCrypto.edPublic(seed)
            // The signed message is the derived bytes, then this app's identifier, then its public
            // key, in that order.
            val signed = HapCrypto.hkdf(key, "Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info") + id + ltpk
            val mine = Tlv8.encode(IDENTIFIER to id, PUBLIC_KEY to ltpk, SIGNATURE to HapCrypto.sign(seed, signed))
            // M5 and M6 use the same derived key but distinct nonce labels.
            val m6 = post(ch, "/pair-setup", STATE to byteArrayOf(5), ENCRYPTED_DATA to HapCrypto.seal(encKey, HapCrypto.nonce("PS-Msg05"), mine))
            val theirs = Tlv8.decode(HapCrypto.open(encKey, HapCrypto.nonce("PS-Msg06"), m6.getValue(ENCRYPTED_DATA)))
            val accId = theirs.getValue(IDENTIFIER)
            val accLtpk = theirs.getValue(PUBLIC_KEY)
            val accSigned = HapCrypto.hkdf(key, "Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info") + accId + accLtpk
            if (!HapCrypto.verify(accLtpk, accSigned, theirs.getValue(SIGNATURE))) throw Refused("receiver signature does not match")
            // The receiver's key is stored only after its signature checks out; apply writes it in
            // the background.
            store().edit().putString("ltpk.$peer", b64(accLtpk)).apply()
            onStep(Step.Success("paired with ${String(accId)}"))
        }
        // Runs after the setup channel has been closed, so pair-verify opens its own connection.
        !verifyAfter || pairVerify(onStep)
    }

    /** Pair-verify with the kept keys; on success [channel] is encrypted. Blocks. */
    fun pairVerify(onStep: (Step) -> Unit): Boolean = attempt(onStep) {
        // Without a stored key, this fails at once without connecting.
        val accLtpk = store().getString("ltpk.$peer", null)?.let(::unb64) ?: throw Refused("not paired with $peer")
        val ch = SecureChannel(host, port)
        try {
            onStep(Step.Info("pair-verify M1"))
            val secret = HapCrypto.newSeed()
            val pub = HapCrypto.xPublic(secret)
            val m2 = post(ch, "/pair-verify", STATE to byteArrayOf(1), PUBLIC_KEY to pub)
            val accPub = m2.getValue(PUBLIC_KEY)
            val shared = HapCrypto.xShared(secret, accPub)
            val key = HapCrypto.hkdf(shared, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info")
            val theirs = Tlv8.decode(HapCrypto.open(key, HapCrypto.nonce("PV-Msg02"), m2.getValue(ENCRYPTED_DATA)))
            // The receiver's signature covers its X25519 key, its identifier and this app's key,
            // in that order. This app signs the opposite key order below.
            if (!HapCrypto.verify(accLtpk, accPub + theirs.getValue(IDENTIFIER) + pub, theirs.getValue(SIGNATURE))) {
                throw Refused("receiver signature does not match")
            }
            onStep(Step.Info("pair-verify M3"))
            val (id, seed) = identity()
            val mine = Tlv8.encode(IDENTIFIER to id, SIGNATURE to HapCrypto.sign(seed, pub + id + accPub))
            post(ch, "/pair-verify", STATE to byteArrayOf(3), ENCRYPTED_DATA to HapCrypto.seal(key, HapCrypto.nonce("PV-Msg03"), mine))
            // Both channel keys come from the same shared secret under different info labels.
            ch.encrypt(
                HapCrypto.hkdf(shared, "Control-Salt", "Control-Write-Encryption-Key"),
                HapCrypto.hkdf(shared, "Control-Salt", "Control-Read-Encryption-Key"),
            )
            // The previous channel is closed only once the new one is ready, so a failed verify
            // leaves it in place.
            channel?.close()
            channel = ch
            onStep(Step.Success("verified; the channel is encrypted"))
            true
        } catch (e: Exception) {
            // On any failure the half-built channel is closed, and the exception passes on to
            // attempt.
            ch.close()
            throw e
        }
    }

    private fun attempt(onStep: (Step) -> Unit, body: () -> Boolean): Boolean = try {
        body()
    } catch (e: Exception) {
        // An exception without a message falls back to its class name.
        onStep(Step.Failure(e.message ?: e.javaClass.simpleName))
        false
    }

    private fun post(ch: SecureChannel, path: String, vararg items: Pair<Int, ByteArray>): Map<Int, ByteArray> {
        val r = ch.request("POST", path, Tlv8.encode(*items), HEADERS, HTTP)
        val tlv = Tlv8.decode(r.body)
        // Only the first byte of the error item is read.
        val error = tlv[ERROR]?.firstOrNull()
        // Error 2 is kTLVError_Authentication: at pair-setup, a wrong PIN.
        if (error == 2.toByte()) throw Refused("$path: authentication failed (wrong PIN?)")
        // A status other than 200 fails even without an error item. The message shows the error
        // code if there is one, and the HTTP status otherwise.
        if (r.status != 200 || error != null) throw Refused("$path refused (error ${error ?: r.status})")
        return tlv
    }

    /** This app's pairing identifier and Ed25519 seed, made once and kept. */
    private fun identity(): Pair<ByteArray, ByteArray> {
        val p = store()
        // The identity is made only when no seed is stored. commit writes at once, before the
        // values are read back.
        if (p.getString("self.seed", null) == null) {
            p.edit().putString("self.id", UUID.randomUUID().toString().uppercase()).putString("self.seed", b64(HapCrypto.newSeed())).commit()
        }
        // The id and the seed are written together above, so both are present here whenever the
        // seed was missing.
        return p.getString("self.id", null)!!.toByteArray() to unb64(p.getString("self.seed", null)!!)
    }

    companion object {
        /** Where the app's identity and the receivers' keys are kept; the app sets it at start. */
        @Volatile var keys: SharedPreferences? = null

        /**
         * In the public pairing calls, attempt turns this IllegalStateException into a Failure;
         * isPaired lets it propagate.
         */
        private fun store() = keys ?: error("pairing keys not set")
        private const val HTTP = "HTTP/1.1"
        private val HEADERS = mapOf("Content-Type" to "application/octet-stream", "X-Apple-HKP" to "3")
        private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
        private fun unb64(s: String) = Base64.decode(s, Base64.NO_WRAP)
    }
}
