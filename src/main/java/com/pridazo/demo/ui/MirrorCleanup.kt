/*
 * Tears down one mirror session in two stages. First it stops each local resource that is held in
 * a Ref holder, skipping null holders, and hands the device-side stops to daemon threads. Then,
 * only while gen still equals CastEngine.sessionGen, it clears the shared casting flag, locks,
 * volume binding, service and UI state.
 */
package com.pridazo.demo.ui

import android.content.Context
import android.media.projection.MediaProjection

import com.pridazo.demo.capture.CaptureProjectionService
import com.pridazo.sender.capture.SystemAudioCapture
import com.pridazo.sender.dlna.DlnaController
import com.pridazo.sender.screen.ScreenMirrorCaster
import com.pridazo.sender.streaming.AacStreamEncoder
import com.pridazo.sender.streaming.AirplayVideoController
import com.pridazo.sender.streaming.HlsLiveServer
import com.pridazo.sender.streaming.LiveAudioHttpServer

import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/** Best-effort stop of one mirror session's devices + capture, generation-
 *  guarded against a newer session. */
internal suspend fun mirrorCleanup(
    scope: CoroutineScope,
    ctl: Ref.ObjectRef<DlnaController?>,
    avc: Ref.ObjectRef<AirplayVideoController?>,
    gen: Int,
    endMsg: Ref.ObjectRef<String?>,
    audioCap: Ref.ObjectRef<SystemAudioCapture?>,
    audioEnc: Ref.ObjectRef<AacStreamEncoder?>,
    caster: Ref.ObjectRef<ScreenMirrorCaster?>,
    projection: Ref.ObjectRef<MediaProjection?>,
    server: Ref.ObjectRef<LiveAudioHttpServer?>,
    hlsServer: Ref.ObjectRef<HlsLiveServer?>,
    app: Context,
) {
    // Each stop is wrapped in runCatching so one failure cannot keep the later ones from running;
    // capture and encoder stop before the caster and projection.
    runCatching { audioCap.element?.stop() }
    runCatching { audioEnc.element?.stop() }
    runCatching { caster.element?.stop() }
    runCatching { projection.element?.stop() }
    runCatching { server.element?.stop() }
    runCatching { hlsServer.element?.stop() }
    // Device stops run on daemon threads so a slow network call does not hold up this suspend
    // function or block process exit.
    ctl.element?.let { c ->
        thread(name = "pridazo-mirror-stop", isDaemon = true,
            block = MirrorStopDlnaAction(scope, c))
    }
    // This identity check clears the shared controller only while it still points at this
    // session's controller, not one a newer session installed.
    if (CastEngine.dlnaCtl === ctl.element) CastEngine.dlnaCtl = null
    avc.element?.let { c ->
        thread(name = "pridazo-mirror-stop-ap", isDaemon = true,
            block = MirrorStopAirplayAction(scope, c))
    }
    if (CastEngine.videoCtl === avc.element) CastEngine.videoCtl = null
    // Generation guard: a newer session may already own the shared state.
    if (gen == CastEngine.sessionGen) {
        CastEngine.casting = false
        CastEngine.castLocksRelease()
        CastEngine.unbindVolume()
        // Stops the capture foreground service.
        runCatching { CaptureProjectionService.stop(app) }
        // Meters are reset, with the spectrum becoming 24 zero bands.
        CastEngine.startedAt.value = 0L
        CastEngine.level.value = 0f
        CastEngine.spectrum.value = FloatArray(24)
        CastEngine.castingDeviceName.value = ""
        // An ERROR phase is kept so its status stays visible; otherwise endMsg, such as a
        // disconnect message, or the stopped text is shown.
        if (CastEngine.phase.value != CastPhase.ERROR) {
            CastEngine.phase.value = CastPhase.IDLE
            CastEngine.statusLine.value = endMsg.element ?: L10n.s.stopped
        }
    }
}
