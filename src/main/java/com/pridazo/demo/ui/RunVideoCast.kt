/*
 * Runs one video cast as a fixed sequence: open the source, start the HTTP server, build the URL
 * from the Wi-Fi address, pair, connect, play, then poll. Each failed step reports through
 * CastEngine.fail with gen and returns. Polling stops once gen no longer matches
 * CastEngine.sessionGen.
 */
package com.pridazo.demo.ui

import android.content.Context
import android.net.Uri
import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.streaming.AirplayVideoController
import com.pridazo.sender.streaming.LocalMediaHttpServer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/** Serves a local video over HTTP, hands its URL to an AirPlay device and polls the
 *  playback position until the session ends. Cleanup always runs, whatever the outcome. */
internal suspend fun CoroutineScope.runVideoCast(app: Context, uri: Uri, gen: Int, device: AirDevice) {
    // Held outside the try so the cleanup sees whatever was created before a failure.
    var server: LocalMediaHttpServer? = null
    var controller: AirplayVideoController? = null
    // One mutable holder shared by the status callback and the cleanup step.
    val endMsg = Ref.ObjectRef<String?>()
    try {
        val source = ContentResolverRangeSource(app, uri, true)
        // A length of zero or less stops the cast before any server starts.
        if (source.length <= 0L) { CastEngine.fail(L10n.s.openFail, gen); return }
        val srv = LocalMediaHttpServer(source)
        server = srv
        val port = withContext(Dispatchers.IO) { srv.start() }
        CastEngine.httpServer = srv
        val myIp = CastEngine.localWifiIp()
        if (myIp == null) { CastEngine.fail(L10n.s.castError + "no ip", gen); return }
        val mediaUrl = "http://$myIp:$port${srv.path}"

        // A null handshake counts as a pairing failure only if the phase is not already ERROR, so
        // an error set during pairing is kept.
        val handshake = withContext(Dispatchers.IO) { pairDevice(app, device) }
            ?: if (CastEngine.phase.value == CastPhase.ERROR) return else { CastEngine.fail(L10n.s.pairFail, gen); return }
        val ctl = AirplayVideoController(device.host, handshake); controller = ctl
        val ok = withContext(Dispatchers.IO) { videoConnect(ctl) }
        if (!ok) { CastEngine.fail(L10n.s.setupFail, gen); return }
        CastEngine.videoCtl = ctl

        val playOk = withContext(Dispatchers.IO) { videoPlay(ctl, mediaUrl) }
        if (!playOk) { CastEngine.fail(L10n.s.setupFail, gen); return }
        // The callbacks are attached only after play succeeds.
        ctl.onConnectionLost = VideoDisconnectCheck(gen)
        ctl.onEvent = VideoStatusCallback(this, gen, endMsg)
        CastEngine.onCastingStarted(device.name)

        while (isActive && CastEngine.casting && gen == CastEngine.sessionGen) {
            delay(1000)
            // A null result skips this update but keeps looping, so the one-second delay still
            // applies.
            val pd = withContext(Dispatchers.IO) { playbackInfo(ctl) } ?: continue
            CastEngine.videoPos.value = pd.first
            CastEngine.videoDur.value = pd.second
        }
    } catch (ce: CancellationException) {
        // Rethrown so cancellation is not reported as a cast error by the branch below.
        throw ce
    } catch (t: Throwable) {
        CastEngine.fail(L10n.s.castError + t.message, gen)
    } finally {
        // NonCancellable lets cleanup suspend even after cancellation. The server or controller
        // may still be null here.
        withContext(NonCancellable) { videoCleanupStep(gen, Ref.ObjectRef<LocalMediaHttpServer?>().apply { element = server },
            Ref.ObjectRef<AirplayVideoController?>().apply { element = controller }, endMsg) }
    }
}
