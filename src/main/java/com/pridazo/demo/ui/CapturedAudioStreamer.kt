package com.pridazo.demo.ui

import com.pridazo.sender.capture.SystemAudioCapture
import com.pridazo.sender.streaming.AirplayStreamSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

// Streams captured stereo PCM into the AirPlay session until the scope is cancelled,
// casting stops, or a newer session generation starts.
internal fun CoroutineScope.streamCapturedAudio(
    session: AirplayStreamSession,
    result: AirplayStreamSession.StreamResult,
    targetLatFrames: Long,
    gen: Int,
    cc: SystemAudioCapture,
): Boolean = session.streamCapturedPcm(
    result = result, channels = 2, targetLatFrames = targetLatFrames,
    shouldStop = { !isActive || !CastEngine.casting || gen != CastEngine.sessionGen },
    onActiveChanged = { cc.flushStaleBuffer() },
    readPcm = { cc.readChunk(1408).also { it?.let(CastEngine::updateMeters) } },
    onFrames = {},
)
