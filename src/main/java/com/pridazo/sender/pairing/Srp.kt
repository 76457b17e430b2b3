package com.pridazo.sender.pairing

import java.math.BigInteger
import java.security.MessageDigest

/** SRP-6a as HomeKit pair-setup uses it: the 3072-bit group of RFC 5054, g = 5, SHA-512. */
internal object Srp {
    val N = BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
            "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33" +
            "A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF",
        16,
    )
    val g: BigInteger = BigInteger.valueOf(5)
    const val USER = "Pair-Setup"

    fun hash(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-512").run { parts.forEach { update(it) }; digest() }

    /** Big-endian without a sign byte. */
    fun bytes(v: BigInteger): ByteArray = v.toByteArray().let { if (it[0] == 0.toByte() && it.size > 1) it.copyOfRange(1, it.size) else it }

    /** Left-padded to the size of N. */
    fun pad(v: BigInteger): ByteArray = bytes(v).let { ByteArray(384 - it.size) + it }

    fun int(b: ByteArray) = BigInteger(1, b)

    val k: BigInteger = int(hash(bytes(N), pad(g)))

    fun x(salt: ByteArray, pin: String) = int(hash(salt, hash("$USER:$pin".toByteArray())))

    fun u(a: BigInteger, b: BigInteger) = int(hash(pad(a), pad(b)))

    /** The client's proof M1. */
    fun proof(salt: ByteArray, a: BigInteger, b: BigInteger, key: ByteArray): ByteArray {
        val hn = hash(bytes(N))
        val hg = hash(bytes(g))
        return hash(ByteArray(hn.size) { (hn[it].toInt() xor hg[it].toInt()).toByte() }, hash(USER.toByteArray()), salt, bytes(a), bytes(b), key)
    }

    /** The server's proof M2. */
    fun serverProof(a: BigInteger, m1: ByteArray, key: ByteArray) = hash(bytes(a), m1, key)
}
