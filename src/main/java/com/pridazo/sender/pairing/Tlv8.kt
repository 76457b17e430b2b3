package com.pridazo.sender.pairing

import java.io.ByteArrayOutputStream

/** HomeKit TLV8: one type byte, one length byte; longer values run on in fragments of the same type. */
object Tlv8 {
    const val METHOD = 0
    const val IDENTIFIER = 1
    const val SALT = 2
    const val PUBLIC_KEY = 3
    const val PROOF = 4
    const val ENCRYPTED_DATA = 5
    const val STATE = 6
    const val ERROR = 7
    const val SIGNATURE = 10

    fun encode(vararg items: Pair<Int, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        for ((type, value) in items) {
            var off = 0
            do {
                val n = minOf(255, value.size - off)
                out.write(type); out.write(n); out.write(value, off, n)
                off += n
            } while (off < value.size)
        }
        return out.toByteArray()
    }

    fun decode(bytes: ByteArray): Map<Int, ByteArray> {
        val out = LinkedHashMap<Int, ByteArray>()
        var i = 0
        var last = -1
        while (i + 1 < bytes.size) {
            val type = bytes[i].toInt() and 0xff
            val n = bytes[i + 1].toInt() and 0xff
            val v = bytes.copyOfRange(i + 2, minOf(bytes.size, i + 2 + n))
            // A fragment follows the item it continues.
            out[type] = if (type == last) out[type]!! + v else v
            last = type
            i += 2 + n
        }
        return out
    }
}
