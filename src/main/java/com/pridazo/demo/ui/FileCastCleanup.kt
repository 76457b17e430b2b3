/*
 * Ends a local-file cast: it closes the descriptor if one was given, then asks the engine to clean
 * up for this session generation.
 */
package com.pridazo.demo.ui

import android.content.Context
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.CoroutineScope

internal class FileCastCleanup(
    private val app: Context,
    private val gen: Int,
    private val pfd: ParcelFileDescriptor?,
) : CastStep<Unit> {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching keeps a failing close from skipping the engine cleanup below.
        runCatching { pfd?.close() }
        CastEngine.cleanup(app, null, null, gen)
    }
}
