package com.pridazo.demo.ui

import android.content.Context
import com.pridazo.sender.api.AirDevice

/** Custom device names and hidden devices, kept across restarts. */
object DevicePrefs {
    fun setHidden(ctx: Context, device: AirDevice, hidden: Boolean): Unit =
        throw NotImplementedError("issue 3: hide device")

    /** A null [name] clears the custom name. */
    fun setCustomName(ctx: Context, device: AirDevice, name: String?): Unit =
        throw NotImplementedError("issue 3: rename device")
}
