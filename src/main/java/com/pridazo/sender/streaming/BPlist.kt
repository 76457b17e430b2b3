package com.pridazo.sender.streaming

/** Binary property lists as Map, List, ByteArray, Number and String. */
object BPlist {
    fun decode(bytes: ByteArray): Any? = throw NotImplementedError("issue 9: bplist")
}
