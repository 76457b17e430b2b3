package com.pridazo.demo.ui

/**
 * Single shared callback that stops casting through CastEngine when invoked.
 */
internal object StopCast : () -> Unit {
    override fun invoke() { CastEngine.stop() }
}
