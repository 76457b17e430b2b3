/*
 * Holds each resource in a Ref.ObjectRef as soon as it exists, so the finally block can hand
 * mirrorCleanup exactly what was built before a return, a failure or cancellation. The steps run
 * in order: wait for the capture service, get the projection, start the HLS server and the caster,
 * then the optional sound pipeline. After that it waits for a first segment, starts playback
 * through DLNA or AirPlay, and then polls until the session ends. Each early exit goes through
 * CastEngine.fail with this run's gen, and a failure or throw while the session is active leaves
 * it in CastEngine's error handling.
 */
package com.pridazo.demo.ui

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import com.pridazo.demo.capture.CaptureProjectionService
import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.capture.SystemAudioCapture
import com.pridazo.sender.dlna.DlnaController
import com.pridazo.sender.dlna.buildDidl
import com.pridazo.sender.screen.ScreenMirrorCaster
import com.pridazo.sender.streaming.AacStreamEncoder
import com.pridazo.sender.streaming.AirplayVideoController
import com.pridazo.sender.streaming.HlsLiveServer
import com.pridazo.sender.streaming.LiveAudioHttpServer
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Mirrors the screen and its sound as live HLS: the caster's H.264 and the captured sound's AAC go
 * to the HLS server, and once its playlist lists a segment the device is told to play it (a
 * renderer through AVTransport, an AirPlay receiver as a video). Runs until the session ends;
 * mirrorCleanup releases it all.
 */
internal suspend fun CoroutineScope.runScreenMirror(app: Context, device: AirDevice, gen: Int, resultCode: Int, data: Intent) {
    // Refs rather than plain locals, so callbacks and cleanup share the same slots; each is set
    // the moment its object is made.
    val ctl = Ref.ObjectRef<DlnaController?>()
    val avc = Ref.ObjectRef<AirplayVideoController?>()
    val endMsg = Ref.ObjectRef<String?>()
    val audioCap = Ref.ObjectRef<SystemAudioCapture?>()
    val audioEnc = Ref.ObjectRef<AacStreamEncoder?>()
    val caster = Ref.ObjectRef<ScreenMirrorCaster?>()
    val projection = Ref.ObjectRef<MediaProjection?>()
    val hlsServer = Ref.ObjectRef<HlsLiveServer?>()
    try {
        // With targetSdk 34 the projection is refused until the capture service is in the foreground.
        var waited = 0
        // At most 40 polls of 50 ms; after that the projection is requested anyway.
        while (!CaptureProjectionService.isForeground() && waited < 2000) { delay(50); waited += 50 }
        val proj = screenMirrorProjection(app, resultCode, data).also { projection.element = it }
        val hls = HlsLiveServer(CleanJoinCall(caster), HlsLogger).also { hlsServer.element = it }
        // The port returned here goes into the URL given to the device.
        val port = withContext(Dispatchers.IO) { startPort(hls, null) }
        val c = ScreenMirrorCaster(VideoConfigForwarder(hls), VideoFrameForwarder(hls), AudioFrameForwarder(hls), BoundaryForwarder(hls), MirrorLogger)
        caster.element = c
        // A missing screen encoder is logged, not treated as fatal, and the session goes on with
        // sound alone.
        if (!mirrorStartCaster(c, proj)) MirrorLogger("no screen encoder: the sound alone is mirrored")
        val cap = SystemAudioCapture().also { audioCap.element = it }
        // Starting the capture runs on IO. If it fails, no encoder or pump thread is made and the
        // audio refs stay null for cleanup.
        if (withContext(Dispatchers.IO) { cap.start(proj) }) {
            // Encodes 44.1 kHz stereo, and each AAC frame goes into the caster through
            // MirrorAudioFrameWriter.
            val enc = AacStreamEncoder(44_100, 2, onFrame = MirrorAudioFrameWriter(c)).apply { start() }
            audioEnc.element = enc
            // A daemon thread, so it cannot keep the process alive; it gets gen, the capture and
            // the encoder.
            thread(isDaemon = true, name = "pridazo-mirror-audio", block = MirrorAudioPumpAction(gen, cap, enc))
        } else MirrorLogger("no sound capture: the screen alone is mirrored")
        // Without a Wi-Fi address the run fails here. The server, caster and capture already made
        // are still released in finally.
        val ip = CastEngine.localWifiIp() ?: return CastEngine.fail(L10n.s.castError + "no ip", gen)
        val url = "http://$ip:$port${hls.path}"
        // A player told to play an empty playlist may give up: it is told once a segment is listed.
        while (!hls.hasSegment()) delay(100)
        val control = device.controlUrl
        // A device with a control URL is driven over DLNA; any other is paired and driven over
        // AirPlay.
        if (control != null) {
            val dc = DlnaController(control).also { ctl.element = it; CastEngine.dlnaCtl = it }
            val didl = buildDidl(device.name, url, "application/vnd.apple.mpegurl", true, -1)
            // && short-circuits, so play is sent only after the URI was accepted, and dc.lastError
            // explains whichever step failed.
            if (!withContext(Dispatchers.IO) { mirrorSetUri(dc, url, didl) && mirrorPlay(dc) }) {
                return CastEngine.fail(L10n.s.castError + dc.lastError, gen)
            }
        } else {
            val ph = withContext(Dispatchers.IO) { pairDevice(app, device) }
                ?: return if (CastEngine.phase.value == CastPhase.ERROR) Unit else CastEngine.fail(L10n.s.pairFail, gen)
            val vc = AirplayVideoController(device.host, ph).also { avc.element = it; CastEngine.videoCtl = it }
            // endMsg is shared by both listeners and mirrorCleanup, so cleanup can use whatever
            // reason an event stored.
            vc.onEvent = PlaybackStateListener(this, gen, endMsg)
            vc.onConnectionLost = MirrorDisconnectAction(gen, endMsg)
            if (!withContext(Dispatchers.IO) { mirrorAirplayConnect(vc) && videoPlay(vc, url) }) return CastEngine.fail(L10n.s.setupFail, gen)
        }
        CastEngine.onCastingStarted(device.name)
        CastEngine.activeCodec.value = "HLS｜$url"
        // Checked once a second; a stop, a newer session or cancellation ends the loop and leads
        // into cleanup.
        while (isActive && CastEngine.casting && gen == CastEngine.sessionGen) delay(1000)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        CastEngine.fail(L10n.s.castError + e.message, gen)
    } finally {
        // NonCancellable lets cleanup's suspending calls finish even when this coroutine was
        // cancelled.
        withContext(NonCancellable) {
            // This path makes no live audio server, so an empty ref is passed for that slot.
            mirrorCleanup(this, ctl, avc, gen, endMsg, audioCap, audioEnc, caster, projection, Ref.ObjectRef<LiveAudioHttpServer?>(), hlsServer, app)
        }
    }
}
