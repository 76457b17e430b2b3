/*
 * Runs one HTTP audio cast session tied to generation gen. It waits for the capture service, gets
 * a projection, starts a local HTTP server, and captures system audio into an AAC encoder whose
 * frames are pushed to that server. A daemon thread runs HttpStreamPump while the coroutine polls
 * until the session ends.
 */
package com.pridazo.demo.ui

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager

import com.pridazo.demo.capture.CaptureProjectionService
import com.pridazo.sender.api.GainVolumeController
import com.pridazo.sender.capture.SystemAudioCapture
import com.pridazo.sender.streaming.AacStreamEncoder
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
 * Android 端作 HTTP 音訊伺服器：捕獲系統音訊 → AAC 编码 →
 * 經本地 HTTP 服務推送，直至投放結束；結束時一律釋放資源。
 */
@Suppress("DEPRECATION", "WrongConstant", "MissingPermission")
internal suspend fun CoroutineScope.startHttpStreamCast(
    gen: Int, app: Context, resultCode: Int, data: Intent
) {
    // These are set only after each step succeeds, so the teardown in finally receives only what
    // was created before a failure or an early return.
    var capture: SystemAudioCapture? = null
    var encoder: AacStreamEncoder? = null
    var server: LiveAudioHttpServer? = null
    var projection: MediaProjection? = null
    try {
        // Wait up to 2 s for the capture service to be in the foreground.
        var waitMs = 0
        // Polls every 50 ms. After 40 checks (2000 ms) it carries on even if the service is still
        // not in the foreground.
        while (!CaptureProjectionService.isForeground() && waitMs < 2000) { delay(50); waitMs += 50 }
        val mp = withContext(Dispatchers.IO) {
            (app.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
                .getMediaProjection(resultCode, data)
        }
        projection = mp
        val host = LiveAudioHttpServer()
        server = host
        val servePort = withContext(Dispatchers.IO) { host.start() }
        val s = SystemAudioCapture()
        // On failure, return jumps to finally with capture still null, so the capture that never
        // started is not handed to teardown.
        if (!s.start(mp)) { CastEngine.fail(L10n.s.captureFail, gen); return }
        capture = s
        val controller = GainVolumeController()
        // 44100 Hz stereo; each encoded frame goes to the server through HttpFramePusher.
        val enc = AacStreamEncoder(44100, 2, onFrame = HttpFramePusher(host))
        enc.start()
        encoder = enc
        val ip = CastEngine.localWifiIp() ?: run { CastEngine.fail("${L10n.s.castError}no ip", gen); return }
        val url = "http://$ip:$servePort${host.path}"
        CastEngine.httpStreamUrl.value = url
        CastEngine.bindVolume(controller, 100)
        thread(isDaemon = true, name = "pridazo-httpstream-pump", block = HttpStreamPump(gen, s, controller, enc))
        CastEngine.onCastingStarted(L10n.s.httpStreamName)
        CastEngine.activeCodec.value = "AAC｜${url}"
        // Ends on cancellation, when casting is cleared, or when sessionGen no longer equals gen;
        // stopping can lag by up to 2 s.
        while (isActive && CastEngine.casting && gen == CastEngine.sessionGen) delay(2000)
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as a cast error.
        throw e
    } catch (e: Throwable) {
        CastEngine.fail(L10n.s.castError + e.message, gen)
    } finally {
        // NonCancellable lets the teardown suspend even after the coroutine was cancelled.
        withContext(NonCancellable) {
            // Each ObjectRef holds the resource's value at this point, which may be null.
            HttpStreamTeardown(
                gen, Ref.ObjectRef<SystemAudioCapture?>().apply { element = capture },
                Ref.ObjectRef<AacStreamEncoder?>().apply { element = encoder },
                Ref.ObjectRef<LiveAudioHttpServer?>().apply { element = server },
                Ref.ObjectRef<MediaProjection?>().apply { element = projection }, app,
            ).invoke(this)
        }
    }
}
