/*
 * Parses a binary or XML property list with dd-plist, then walks the object tree recursively so
 * callers get only plain Kotlin values and never the NS types.
 */
package com.pridazo.sender.streaming

import com.dd.plist.NSArray
import com.dd.plist.NSData
import com.dd.plist.NSDictionary
import com.dd.plist.NSNumber
import com.dd.plist.NSObject
import com.dd.plist.NSString
import com.dd.plist.PropertyListParser

/** Property lists (binary or XML) as Map, List, ByteArray, Number, Boolean and String. */
object BPlist {
    fun decode(bytes: ByteArray): Any? = plain(PropertyListParser.parse(bytes))

    private fun plain(o: NSObject?): Any? = when (o) {
        is NSDictionary -> o.mapValues { plain(it.value) }
        is NSArray -> o.array.map(::plain)
        is NSData -> o.bytes()
        is NSNumber -> when (o.type()) {
            NSNumber.BOOLEAN -> o.boolValue()
            // Integers always come out as Long, whatever their size, and any other number as
            // Double, so callers must compare against Long, not Int.
            NSNumber.INTEGER -> o.longValue()
            else -> o.doubleValue()
        }
        is NSString -> o.content
        else -> o?.toJavaObject()
    }
}
