package com.pridazo.demo.ui

import com.pridazo.sender.dlna.DlnaController

import kotlinx.coroutines.CoroutineScope

/** Best-effort AVTransport:Stop, run on its own thread during teardown. */
internal class MirrorStopDlnaAction(
    private val scope: CoroutineScope,
    private val controller: DlnaController,
) : () -> Unit {
    override fun invoke() = stopQuietly()

    private fun stopQuietly() {
        // Any failure is swallowed, so this teardown thread never throws.
        runCatching { controller.stop() }
    }
}
