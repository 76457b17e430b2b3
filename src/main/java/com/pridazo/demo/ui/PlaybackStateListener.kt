/*
 * Decodes each event body as a binary plist, unwraps a second plist from params.data, and reacts
 * only to a playbackState/stopped event while the same session generation is still casting.
 */
package com.pridazo.demo.ui

import com.pridazo.sender.streaming.BPlist
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Watches the receiver's event messages; when playback of the current session stops,
 * records the end message and cancels the session job.
 */
internal class PlaybackStateListener(
    private val scope: CoroutineScope,
    private val gen: Int,
    private val endMsg: Ref.ObjectRef<String?>,
) : (String, ByteArray) -> Unit {
    override fun invoke(m: String, body: ByteArray) {
        // Any decode or cast failure is swallowed by runCatching, so malformed bodies are ignored.
        @Suppress("UNCHECKED_CAST")
        runCatching {
            val root = BPlist.decode(body)
            val data = ((root as? Map<String, Any?>)
                ?.let { (it["params"] as? Map<String, Any?>)?.get("data") as? ByteArray })
            val event = data?.let { BPlist.decode(it) } as? Map<String, Any?>
            if (event != null &&
                event["type"] == "playbackState" &&
                event["name"] == "stopped" &&
                CastEngine.casting &&
                gen == CastEngine.sessionGen
            ) {
                // A reason of ended gives the finished text; any other reason gives the
                // disconnected text.
                endMsg.element = if (event["reason"] == "ended")
                    L10n.s.playFinished else L10n.s.tvDisconnected
                CastEngine.sessionJob?.cancel()
            }
        }
    }
}
