package com.pridazo.demo.ui

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import com.pridazo.sender.api.AirDevice

/** Custom device names and hidden devices, by device id, kept across restarts. */
object DevicePrefs {
    private val names = mutableStateMapOf<String, String>()
    private val hidden = mutableStateListOf<String>()

    /** Reads the kept names and hidden devices; called at start. */
    fun load(ctx: Context) {
        val p = prefs(ctx)
        names.clear()
        p.all.forEach { (k, v) -> if (k.startsWith(NAME) && v is String) names[k.removePrefix(NAME)] = v }
        hidden.clear()
        hidden.addAll(p.getStringSet(HIDDEN, emptySet()).orEmpty())
    }

    fun setHidden(ctx: Context, device: AirDevice, hidden: Boolean) {
        this.hidden.remove(device.id)
        if (hidden) this.hidden.add(device.id)
        prefs(ctx).edit().putStringSet(HIDDEN, this.hidden.toSet()).apply()
        // A hidden device cannot stay the cast target.
        if (hidden && CastEngine.selected.value?.id == device.id) CastEngine.selected.value = null
    }

    /** A null [name] clears the custom name. */
    fun setCustomName(ctx: Context, device: AirDevice, name: String?) {
        if (name == null) names.remove(device.id) else names[device.id] = name
        prefs(ctx).edit().apply { if (name == null) remove(NAME + device.id) else putString(NAME + device.id, name) }.apply()
    }

    fun isHidden(device: AirDevice): Boolean = device.id in hidden

    /** The name the user gave the device, else the one it announces. */
    fun nameOf(device: AirDevice): String = names[device.id] ?: device.name

    private const val NAME = "name."
    private const val HIDDEN = "hidden"
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("pridazo_devices", Context.MODE_PRIVATE)
}
