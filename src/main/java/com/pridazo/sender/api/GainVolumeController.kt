package com.pridazo.sender.api

/** Volume of a stream that the app serves itself: a linear gain applied to the PCM before encoding. */
class GainVolumeController : VolumeController {
    /** Read by the pump threads, written from the volume pump. */
    @Volatile var gain: Float = 1f
        private set

    override fun setVolume(pct: Int): Boolean {
        gain = pct.coerceIn(0, 100) / 100f
        return true
    }
}
