package com.pridazo.demo.ui

import android.content.Context
import android.media.projection.MediaProjection
import com.pridazo.demo.capture.CaptureProjectionService
import com.pridazo.sender.capture.SystemAudioCapture
import com.pridazo.sender.streaming.AacStreamEncoder
import com.pridazo.sender.streaming.LiveAudioHttpServer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Resource teardown for the HTTP/AAC cast path, run as a coroutine.
 *
 * Every `stop()` is wrapped on its own so a failure on one resource does not prevent the
 * others, and the `if (gen == sessionGen)` guard keeps a newer session's state untouched.
 */
internal class HttpStreamTeardown(
    private val gen: Int,
    private val capture: Ref.ObjectRef<SystemAudioCapture?>,
    private val encoder: Ref.ObjectRef<AacStreamEncoder?>,
    private val server: Ref.ObjectRef<LiveAudioHttpServer?>,
    private val projection: Ref.ObjectRef<MediaProjection?>,
    private val app: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Stopped from source to sink: capture, then the encoder it feeds, then the server
        // receiving frames, and the projection last.
        runCatching { capture.element?.stop() }
        runCatching { encoder.element?.stop() }
        runCatching { server.element?.stop() }
        runCatching { projection.element?.stop() }
        // The resources above always belong to this session, so they are stopped without the
        // generation check.
        if (gen == CastEngine.sessionGen) {
            // Clearing this first makes a pump still running for this session leave its loop.
            CastEngine.casting = false
            CastEngine.castLocksRelease()
            CastEngine.unbindVolume()
            CastEngine.httpStreamUrl.value = null
            // Wrapped so a failing service stop does not skip the state resets below.
            runCatching { CaptureProjectionService.stop(app) }
            CastEngine.startedAt.value = 0L
            CastEngine.level.value = 0f
            CastEngine.spectrum.value = FloatArray(24)
            CastEngine.castingDeviceName.value = ""
            // Keep the ERROR phase so a failure's state and message stay visible.
            if (CastEngine.phase.value != CastPhase.ERROR) {
                CastEngine.phase.value = CastPhase.IDLE
                CastEngine.statusLine.value = L10n.s.stopped
            }
        }
    }
}
