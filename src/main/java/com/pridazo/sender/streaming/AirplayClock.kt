package com.pridazo.sender.streaming

/** The clock of an AirPlay audio session: NTP time, as sync packets carry it. */
class AirplayClock {
    /** Now as NTP 32.32 fixed point (seconds since 1900). */
    fun ntpNow(): Long {
        val ms = System.currentTimeMillis()
        return ((ms / 1000 + 2_208_988_800L) shl 32) or (((ms % 1000) shl 32) / 1000)
    }
}
