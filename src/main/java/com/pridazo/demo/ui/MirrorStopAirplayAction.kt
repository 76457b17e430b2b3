package com.pridazo.demo.ui

import com.pridazo.sender.streaming.AirplayVideoController

import kotlinx.coroutines.CoroutineScope

/** Best-effort stop, then close, of the AirPlay video controller, run on its
 *  own thread during teardown. */
internal class MirrorStopAirplayAction(
    private val scope: CoroutineScope,
    private val controller: AirplayVideoController,
) : () -> Unit {
    override fun invoke() = stopQuietly()

    private fun stopQuietly() {
        // Each call has its own runCatching, so close() still runs if stop() throws.
        runCatching { controller.stop() }
        runCatching { controller.close() }
    }
}
