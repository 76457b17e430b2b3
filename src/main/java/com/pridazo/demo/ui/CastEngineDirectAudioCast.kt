/*
 * Starts a system-audio cast to one device for the session numbered gen. It waits briefly for the
 * projection service and creates a capture on the IO dispatcher, then picks a route. A Sonos
 * control URL, known or probed, leads to the Sonos path, and a DLNA device with a control URL
 * leads to the plain path. Every other case gets an AirPlay connection that binds volume, may mute
 * the phone and streams. Errors go to CastEngine.fail with gen, and cleanup always runs on the
 * capture held in captureRef.
 */
package com.pridazo.demo.ui

import android.content.Context
import com.pridazo.demo.capture.CaptureProjectionService
import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.api.AirplayVolumeController
import com.pridazo.sender.api.DeviceType
import com.pridazo.sender.capture.SystemAudioCapture
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.castEngineDirectAudioCast(
    device: AirDevice,
    gen: Int,
    mode: SystemAudioCapture.CaptureMode,
    app: Context,
) {
    // This stays null until capture creation succeeds, so the finally block can clean up whatever
    // was created before any early return or exception.
    val captureRef = Ref.ObjectRef<SystemAudioCapture?>()
    try {
        // Give the projection service up to 2 s to reach the foreground.
        var waitedFg = 0
        while (!CaptureProjectionService.isForeground() && waitedFg < 2000) {
            // If the service never reports foreground, capture is still attempted after 40 polls
            // of 50 ms.
            delay(50); waitedFg += 50
        }
        val cap = withContext(Dispatchers.IO) {
            createDirectAudioCapture(mode, app)
        }
        if (cap == null) {
            val msg = if (mode == SystemAudioCapture.CaptureMode.SUBMIX)
                "REMOTE_SUBMIX 啟動失敗：請確認已執行 adb shell pm grant " +
                    "${app.packageName} android.permission.CAPTURE_AUDIO_OUTPUT"
            else L10n.s.captureFail
            CastEngine.fail(msg, gen); return
        }
        captureRef.element = cap
        CastEngine.capture = cap
        var control: String?
        if (device.type == DeviceType.SONOS && device.controlUrl != null) {
            control = device.controlUrl
        } else if (device.type == DeviceType.SONOS || device.type == DeviceType.UNKNOWN
            || device.type == DeviceType.DLNA)
        {
            // Probe for a Sonos control URL, up to 4 attempts.
            var found: String? = null
            for (k in 0 until 4) {
                // Once a URL is found, or the session has ended or been replaced, the remaining
                // iterations do nothing, so there are at most 4 probes and 3 waits of 500 ms.
                if (found != null || device.host.isEmpty() || !CastEngine.casting || gen != CastEngine.sessionGen) continue
                found = withContext(Dispatchers.IO) { probeSonos(device) }.first
                if (found == null) delay(500)
            }
            control = found
        } else {
            control = null
        }
        // A stopped or newer session makes this one return quietly without reporting a failure.
        if (!isActive || !CastEngine.casting || gen != CastEngine.sessionGen) return

        if (control != null) {
            withContext(Dispatchers.IO) {
                startSonosDirectAudio(app, cap, device, control, gen)
            }
            return
        }

        if (device.type == DeviceType.DLNA && device.controlUrl != null) {
            withContext(Dispatchers.IO) { startPlainDirectAudio(app, cap, device, gen) }
            return
        }

        // The same frame count drives both the connection setup and the streaming loop.
        val frames = CastEngine.latencyPreset.value.frames
        val airplayPair = withContext(Dispatchers.IO) {
            connectForSystemAudio(app, device, frames)
        } ?: run { CastEngine.fail(L10n.s.setupFail, gen); return }
        val (sender, res) = airplayPair
        if (!isActive || !CastEngine.casting || gen != CastEngine.sessionGen) return
        CastEngine.bindVolume(
            AirplayVolumeController(sender),
            initialPercent = 50,
        )
        // The phone is muted only for non-SUBMIX capture modes.
        if (CastEngine.muteLocalOnCast.value && mode != SystemAudioCapture.CaptureMode.SUBMIX) {
            CastEngine.mutePhone(app)
        }
        CastEngine.onCastingStarted(device.name)
        CastEngine.activeCodec.value =
            "${mode.name}｜${CastEngine.latencyPreset.value.ms}ms｜t=${device.type}｜h=${device.host}"
        withContext(Dispatchers.IO) {
            streamSystemAudio(sender, res, frames, gen, cap)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that it is not reported as a cast error.
        throw e
    } catch (e: Throwable) {
        CastEngine.fail(L10n.s.castError + e.message, gen)
    } finally {
        // NonCancellable lets the suspending cleanup finish even when this coroutine was
        // cancelled.
        withContext(NonCancellable) { cleanupDirectAudioCast(app, captureRef, gen) }
    }
}
