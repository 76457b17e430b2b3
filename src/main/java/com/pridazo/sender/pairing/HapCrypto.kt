/*
 * Wraps BouncyCastle for the primitives that pairing needs. They are HKDF-SHA512 key derivation,
 * ChaCha20-Poly1305 sealing with 8-byte nonces padded to 12, Ed25519 keys, signatures and checks
 * from a 32-byte seed, and X25519 key agreement. Each call builds fresh BouncyCastle objects, so
 * nothing is kept between calls except the shared SecureRandom.
 */
package com.pridazo.sender.pairing

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.security.SecureRandom

/** The primitives of HomeKit pairing and of the encrypted channel, on BouncyCastle. */
object HapCrypto {
    val random = SecureRandom()

    /**
     * salt and info are text labels turned into bytes; size defaults to 32, the ChaCha20 key
     * length.
     */
    fun hkdf(ikm: ByteArray, salt: String, info: String, size: Int = 32): ByteArray =
        ByteArray(size).also {
            HKDFBytesGenerator(SHA512Digest()).apply { init(HKDFParameters(ikm, salt.toByteArray(), info.toByteArray())) }
                .generateBytes(it, 0, size)
        }

    /** ChaCha20-Poly1305; the 12-byte nonce is 4 zero bytes and [nonce8]. The tag follows the text. */
    fun seal(key: ByteArray, nonce8: ByteArray, plain: ByteArray, aad: ByteArray? = null): ByteArray =
        aead(true, key, nonce8, plain, aad)

    /** Opens what [seal] made; throws when the tag is wrong. */
    fun open(key: ByteArray, nonce8: ByteArray, sealed: ByteArray, aad: ByteArray? = null): ByteArray =
        aead(false, key, nonce8, sealed, aad)

    private fun aead(encrypt: Boolean, key: ByteArray, nonce8: ByteArray, input: ByteArray, aad: ByteArray?): ByteArray {
        val c = ChaCha20Poly1305()
        // 128 is the tag length in bits. Example: nonce("PS-Msg05") gives 8 bytes, and the cipher
        // sees 4 zero bytes followed by them.
        c.init(encrypt, AEADParameters(KeyParameter(key), 128, ByteArray(4) + nonce8, aad))
        // getOutputSize adds the 16-byte tag when sealing and subtracts it when opening.
        val out = ByteArray(c.getOutputSize(input.size))
        val n = c.processBytes(input, 0, input.size, out, 0)
        // doFinal writes the tag when encrypting, and when decrypting it checks the tag and throws
        // if it does not match.
        c.doFinal(out, n)
        return out
    }

    /**
     * Labels shorter than 8 bytes are padded with zeros, and longer ones are cut to 8.
     */
    fun nonce(label: String): ByteArray = label.toByteArray().copyOf(8)

    fun newSeed(): ByteArray = ByteArray(32).also(random::nextBytes)

    fun edPublic(seed: ByteArray): ByteArray = Ed25519PrivateKeyParameters(seed).generatePublicKey().encoded

    fun sign(seed: ByteArray, msg: ByteArray): ByteArray =
        Ed25519Signer().run { init(true, Ed25519PrivateKeyParameters(seed)); update(msg, 0, msg.size); generateSignature() }

    /**
     * Any exception from a malformed key or signature counts as a failed check.
     */
    fun verify(publicKey: ByteArray, msg: ByteArray, sig: ByteArray): Boolean = runCatching {
        Ed25519Signer().run { init(false, Ed25519PublicKeyParameters(publicKey)); update(msg, 0, msg.size); verifySignature(sig) }
    }.getOrDefault(false)

    fun xPublic(secret: ByteArray): ByteArray = X25519PrivateKeyParameters(secret).generatePublicKey().encoded

    /**
     * The 32-byte secret is used directly as the X25519 private key.
     */
    fun xShared(secret: ByteArray, peer: ByteArray): ByteArray =
        ByteArray(32).also { X25519Agreement().apply { init(X25519PrivateKeyParameters(secret)) }.calculateAgreement(X25519PublicKeyParameters(peer), it, 0) }
}
