/*
 * Wraps the local media HTTP server's start call as a cast step that returns its Int result
 * unchanged.
 */
package com.pridazo.demo.ui

import com.pridazo.sender.streaming.LocalMediaHttpServer
import kotlinx.coroutines.CoroutineScope

private class DlnaPortStart(private val server: LocalMediaHttpServer) : CastStep<Int> {
    override suspend fun invoke(scope: CoroutineScope): Int? = server.start()
}
