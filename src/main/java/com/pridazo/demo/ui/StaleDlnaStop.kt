package com.pridazo.demo.ui

import com.pridazo.sender.dlna.DlnaController

// Stops a DLNA controller for a stale address, swallowing any failure.
internal class StaleDlnaStop(private val stale: String) : () -> Unit {
    override fun invoke() {
        // Construction and stop both run inside runCatching, so either failing is dropped.
        runCatching { DlnaController(stale).stop() }
    }
}
