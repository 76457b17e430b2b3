/*
 * Casts a local media file to a DLNA renderer: it serves the file from a local HTTP endpoint,
 * points the renderer at that URL with DIDL metadata, starts playback, then polls progress until
 * playback ends, the link drops or the session changes. CastEngine holds the shared state: it
 * receives the server, the controller and the position and duration values, and the finally block
 * clears them. `gen` ties this run to one session, so a newer `sessionGen` stops the loop and
 * silences its end notice.
 */
package com.pridazo.demo.ui

import android.content.Context
import android.net.Uri
import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.dlna.DlnaController
import com.pridazo.sender.dlna.buildDidl
import com.pridazo.sender.streaming.LocalMediaHttpServer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** DLNA/UPnP：本地流 HTTP 端点 → SetAVTransportURI(+DIDL) → Play → 轮询进度/状态。 */
internal suspend fun CoroutineScope.runDlnaCast(
    app: Context, uri: Uri, isVideoFile: Boolean, gen: Int,
    device: AirDevice, controlUrl: String,
) {
    var server: LocalMediaHttpServer? = null
    var dlna: DlnaController? = null
    var finalLabel: String? = null // 收尾提示：播完 / 断连 / null=无
    // try/finally 收口：协程被停/异常落在任何 suspend 点都释放端点/控制会话，保证退出后投屏停止彻底
    try {
        val source = ContentResolverRangeSource(app, uri, isVideoFile = isVideoFile)
        // An empty or unreadable source fails early; the finally block still runs but has nothing
        // to release.
        if (source.length <= 0) { CastEngine.fail(L10n.s.openFail, gen); return }
        val srv = LocalMediaHttpServer(source).also { server = it }
        // `start` returns the bound port, so the URL can only be built after it.
        val port = withContext(Dispatchers.IO) { srv.start() }
        CastEngine.httpServer = srv                                 // 引擎可见
        val ip = CastEngine.localWifiIp()                           // TV 经此 LAN IP 拉流
        if (ip == null) { CastEngine.fail(L10n.s.castError + "no ip", gen); return }
        val url = "http://$ip:$port${srv.path}"
        val meta = buildDidl(device.name, url, source.mimeType, isVideoFile, source.length)

        val c = DlnaController(controlUrl).also { dlna = it }
        CastEngine.dlnaCtl = c
        CastEngine.persistDlnaSession(app, controlUrl)
        val started = withContext(Dispatchers.IO) {
            c.setUri(url, meta)
        }
        // Play is sent only after the renderer has accepted the URI.
        if (!started) { CastEngine.fail(L10n.s.castError + c.lastError, gen); return }
        if (!withContext(Dispatchers.IO) { c.play() }) {
            CastEngine.fail(L10n.s.castError + c.lastError, gen); return
        }
        CastEngine.onCastingStarted(device.name)

        // 每秒轮询进度，每 5 次再查一次 TransportState：明确终止且位置没再前进 → 收尾，
        // 位置在终点附近=播完，否则=断连。
        var lastPos = -1.0
        var errs = 0
        var polls = 0
        // Stops on cancellation, when casting is cleared, or when a newer session bumps
        // `sessionGen`.
        while (isActive && CastEngine.casting && gen == CastEngine.sessionGen) {
            delay(1000)
            val pd = withContext(Dispatchers.IO) { c.getPositionInfo() }   // 取不到位置计一次错，连续 5 次算断连
            if (pd == null) {
                if (++errs >= 5) { finalLabel = L10n.s.tvDisconnected; break }
                continue
            }
            CastEngine.videoPos.value = pd.first
            CastEngine.videoDur.value = pd.second
            // Resetting `errs` means only consecutive failed reads count toward a disconnect.
            polls++; errs = 0
            if (polls % 5 == 0) {                                        // 状态每 5 次轮询看一次，省请求
                val state = withContext(Dispatchers.IO) { c.getTransportInfo() }
                val stateDone = state == "STOPPED" || state == "NO_MEDIA_PRESENT"   // 只信明确终止
                // 位置是否仍在前进：还没有基线（lastPos<0），或比上次基线多走了 0.5 秒以上
                val posMoved = (lastPos >= 0.0 && pd.first > lastPos + 0.5) || !(lastPos >= 0.0)
                // Example: lastPos 10.0, now 10.3 and STOPPED, so the position has not moved and
                // the state is terminal, and the loop ends.
                if (!stateDone || posMoved) {
                    lastPos = pd.first
                } else {
                    // With a duration of 120, a position of 119 (at least 118) counts as finished.
                    // A zero duration always counts as disconnected.
                    finalLabel = if (pd.second > 0 && pd.first >= pd.second - 2) L10n.s.playFinished
                                 else L10n.s.tvDisconnected
                    break
                }
            }
        }
    } catch (e: CancellationException) {                            // 协程取消：照常收尾后继续抛出
        throw e
    } catch (e: Throwable) {                                        // 引擎/I/O 异常 → 走 fail 给可见错误
        // Other errors are not rethrown and are reported through `fail`.
        CastEngine.fail(L10n.s.castError + e.message, gen)
    } finally {
        withContext(NonCancellable) {                           // NonCancellable：被取消后仍能把释放做完
            // The end notice is shown only if this run is still the current session.
            finalLabel?.let { if (gen == CastEngine.sessionGen) CastEngine.notifyEnded(it) }
            // runCatching keeps a failed stop from skipping the release and the server shutdown.
            runCatching { dlna?.stop() }; dlna?.release()
            // Clears the engine reference so it does not keep a released controller.
            CastEngine.dlnaCtl = null
            runCatching { server?.stop() }        // 关本地端点，别拖着 socket
            CastEngine.httpServer = null
        }
    }
}
