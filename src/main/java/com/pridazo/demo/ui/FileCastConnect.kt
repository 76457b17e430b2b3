/*
 * Hands connecting to the given AirPlay device over to the cast engine, as a cast step that
 * returns either null or the session paired with its stream result.
 */
package com.pridazo.demo.ui

import android.content.Context
import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.streaming.AirplayStreamSession
import kotlinx.coroutines.CoroutineScope

internal class FileCastConnect(private val app: Context, private val device: AirDevice) : CastStep<Pair<AirplayStreamSession, AirplayStreamSession.StreamResult>?> {
    override suspend fun invoke(scope: CoroutineScope): Pair<AirplayStreamSession, AirplayStreamSession.StreamResult>? =
        CastEngine.connect(app, device)
}
