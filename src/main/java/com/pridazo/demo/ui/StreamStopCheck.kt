package com.pridazo.demo.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Returns true once streaming should stop: the scope is no longer active, casting
 * has ended, or a newer session has started.
 */
internal class StreamStopCheck(
    private val scope: CoroutineScope,
    private val gen: Int,
) : () -> Boolean {
    /**
     * Checking gen lets a newer session stop this stream even while casting stays true.
     */
    override fun invoke(): Boolean = !scope.isActive || !CastEngine.casting || gen != CastEngine.sessionGen
}
