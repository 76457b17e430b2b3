package com.pridazo.demo.ui

import com.pridazo.sender.streaming.AirplayStreamSession
import java.io.FileDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * gen is fixed when this stream is built; once CastEngine.sessionGen differs from it, the stop
 * check below ends streaming.
 */
internal class FileCastStream(
    private val session: AirplayStreamSession,
    private val result: AirplayStreamSession.StreamResult,
    private val fd: FileDescriptor,
    private val gen: Int,
) : CastStep<Boolean> {
    override suspend fun invoke(scope: CoroutineScope): Boolean = session.streamAudio(
        result, fd, true,
        // Stop once the scope ends, casting is turned off, or a newer session has started.
        { !scope.isActive || !CastEngine.casting || gen != CastEngine.sessionGen },
        { },
    )
}
