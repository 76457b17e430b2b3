package com.pridazo.demo.ui

import com.pridazo.sender.dlna.DlnaController

// Stops the given DLNA controller, swallowing any failure.
internal class DlnaCleanupStop(private val controller: DlnaController) : () -> Unit {
    override fun invoke() {
        // runCatching discards any exception, so cleanup never throws to its caller.
        runCatching { controller.stop() }
    }
}
