package com.pridazo.demo.ui

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.util.Log
import com.pridazo.demo.capture.CaptureProjectionService
import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.api.AirplayVolumeController
import com.pridazo.sender.api.DeviceType
import com.pridazo.sender.capture.SystemAudioCapture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// 系统音频投屏
internal suspend fun CoroutineScope.castEngineStartSystemAudioCast(
    device: AirDevice,
    gen: Int,
    app: Context,
    resultCode: Int,
    resultData: Intent,
) {
    var capture: SystemAudioCapture? = null
    var projection: MediaProjection? = null
    try {
        // Wait (up to 2 s) until the capture service has promoted itself to
        // the foreground before creating the capture.
        var waited = 0
        // At most 40 polls of 50 ms; after that capture is attempted anyway.
        while (!CaptureProjectionService.isForeground() && waited < 2000) {
            delay(50); waited += 50
        }
        val cc = withContext(Dispatchers.IO) {
            // The callback stores the projection as soon as it exists, even when the capture
            // itself comes back null.
            createSystemAudioCapture(app, resultCode, resultData) { projection = it }
        }
        if (cc == null) { CastEngine.fail(L10n.s.captureFail, gen); return }
        capture = cc
        CastEngine.capture = cc

        // Resolve target → a Sonos :1400 control URL. A preset URL on a Sonos
        // device is used as is; otherwise Sonos, UNKNOWN and DLNA targets are
        // probed, and a failed probe falls back to AirPlay.
        var probe = "skip"
        val controlUrl: String? = when {
            device.type == DeviceType.SONOS && device.controlUrl != null -> {
                probe = "preset"
                device.controlUrl
            }
            (device.type == DeviceType.SONOS || device.type == DeviceType.UNKNOWN
                || device.type == DeviceType.DLNA)
                && device.host.isNotEmpty() -> {
                var sonosUrl: String? = null
                // Probe up to 4 times, 500 ms apart, then fall back to AirPlay.
                for (s in 0 until 4) {
                    // The loop never breaks: once a URL is found, or the cast is stopped or
                    // superseded, the remaining rounds do nothing. A miss is followed by a 500 ms
                    // wait, including after the fourth attempt.
                    if (sonosUrl == null && device.host.isNotEmpty() && CastEngine.casting && gen == CastEngine.sessionGen) {
                        val r = withContext(Dispatchers.IO) { probeSonos(device) }
                        // probe keeps the last attempt's status for the fallback log.
                        sonosUrl = r.first; probe = r.second
                        if (sonosUrl == null) delay(500)
                    }
                }
                sonosUrl
            }
            else -> null
        }
        // Suspensions above may outlive a stop or a newer session (different gen); such a stale
        // run returns quietly without reporting failure.
        if (!isActive || !CastEngine.casting || gen != CastEngine.sessionGen) return
        if (controlUrl != null) {
            withContext(Dispatchers.IO) {
                startSonosDirectAudio(app, cc, device, controlUrl, gen)
            }
            return
        }
        // A DLNA device with a control URL streams over DLNA; otherwise fall
        // through to AirPlay.
        if (device.type == DeviceType.DLNA && device.controlUrl != null) {
            withContext(Dispatchers.IO) { startPlainDirectAudio(app, cc, device, gen) }
            return
        }
        // No Sonos control endpoint found → fall into AirPlay below.
        if (device.type == DeviceType.SONOS || device.type == DeviceType.UNKNOWN) {
            Log.w("CastEngine", ":1400 probe failed for ${device.host} ($probe) → falling back to AirPlay")
        }

        val frames = CastEngine.latencyPreset.value.frames
        val pair = withContext(Dispatchers.IO) { connectForSystemAudio(app, device, frames) }
        if (pair == null) { CastEngine.fail(L10n.s.setupFail, gen); return }
        val (session, result) = pair
        if (!isActive || !CastEngine.casting || gen != CastEngine.sessionGen) return

        CastEngine.bindVolume(AirplayVolumeController(session), initialPercent = 50)
        if (CastEngine.muteLocalOnCast.value) CastEngine.mutePhone(app)
        CastEngine.onCastingStarted(device.name)
        // Append latency, device type and host to the codec status.
        CastEngine.activeCodec.value =
            "${CastEngine.activeCodec.value}｜${CastEngine.latencyPreset.value.ms}ms｜t=${device.type}｜h=${device.host}"

        withContext(Dispatchers.IO) {
            streamSystemAudio(session, result, frames, gen, cc)
        }
        return
    } catch (e: CancellationException) {
        // Rethrown before the Throwable catch so cancellation is never reported as a cast error;
        // the finally block still cleans up.
        throw e
    } catch (e: Throwable) {
        CastEngine.fail("${L10n.s.castError}${e.message}", gen)
    } finally {
        // Runs on normal completion, failure and cancellation alike.
        withContext(NonCancellable) {
            // Cleanup gets whatever capture and projection hold by now, so a projection set
            // before the capture failed or threw is still released.
            cleanupCapture(app, capture, projection, gen)
        }
    }
}
