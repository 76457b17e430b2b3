/*
 * Streams captured PCM over an AirPlay session until the receiver scope is cancelled, casting
 * stops, or the session number changes.
 */
package com.pridazo.demo.ui

import com.pridazo.sender.capture.SystemAudioCapture
import com.pridazo.sender.streaming.AirplayStreamSession

import kotlinx.coroutines.CoroutineScope

/**
 * Returns the session's Boolean result, and step notifications are ignored.
 */
internal suspend fun CoroutineScope.streamSystemAudio(
    session: AirplayStreamSession,
    result: AirplayStreamSession.StreamResult,
    targetLatFrames: Long,
    gen: Int,
    cc: SystemAudioCapture,
): Boolean = session.streamCapturedPcm(
    result,
    2,
    targetLatFrames,
    StreamStopCheck(this, gen),
    FlushStaleBufferAction(cc),
    ReadChunkAction(cc),
    StreamStepIgnore,
)
