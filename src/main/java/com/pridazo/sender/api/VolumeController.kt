package com.pridazo.sender.api

/** The receiver-side volume of the running cast. */
interface VolumeController {
    /** Sets the volume to [pct] (0..100); false when the receiver refuses it. May block. */
    fun setVolume(pct: Int): Boolean
}
