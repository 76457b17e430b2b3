package com.pridazo.demo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pridazo.demo.ui.CastEngine
import com.pridazo.demo.ui.L10n
import com.pridazo.stubs.AndroidHost
import com.pridazo.stubs.AudioPolicySink
import com.pridazo.stubs.AudioPolicyStandIn
import com.pridazo.stubs.DlnaRenderer
import com.pridazo.stubs.SsdpGroup
import java.io.ByteArrayOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioPolicyStandIn::class, AudioPolicySink::class])
class MirrorTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** The payload of the audio PID's TS packets, after the adaptation fields. */
    private fun audioStream(ts: ByteArray): ByteArray = ByteArrayOutputStream().apply {
        // Only whole 188-byte packets are walked; e.g. 9,500 bytes gives 50 packets, covering
        // 9,400 bytes.
        for (p in 0 until ts.size / 188 * 188 step 188) {
            check(ts[p] == 0x47.toByte()) { "lost TS sync at $p" }
            // The 13-bit PID is the low 5 bits of byte 1 and all of byte 2; every other PID is
            // skipped.
            if ((((ts[p + 1].toInt() and 0x1F) shl 8) or (ts[p + 2].toInt() and 0xff)) != 0x101) continue
            // Bit 0x20 of byte 3 flags an adaptation field whose first byte is its length; e.g.
            // length 7 puts the payload at p + 12.
            val start = p + 4 + if (ts[p + 3].toInt() and 0x20 != 0) 1 + (ts[p + 4].toInt() and 0xff) else 0
            write(ts, start, p + 188 - start)
        }
    }.toByteArray()

    @Test
    fun theRendererPlaysTheHlsStreamWithTheCapturedSound() {
        ShadowAudioRecord.setSource(CountingSource())
        AndroidHost.installAacEncoder()
        val ssdp = SsdpGroup().start()
        val tv = DlnaRenderer("TV").start()
        ssdp.join(tv)
        val app = rule.launchApp(ssdp)
        until("renderer found") { CastEngine.selected.value?.name == "TV" }
        rule.onNodeWithText(L10n.s.mirror).performScrollTo().performClick()
        rule.onNodeWithText(L10n.s.screenMirror).performScrollTo().performClick()
        app.onActivity { AndroidHost.allowProjection(it) }
        // 188 * 50 is 9,400 bytes, more than 50 packets' worth.
        until("a segment pulled") { tv.receivedBytes().size > 188 * 50 }
        check(tv.uri!!.endsWith("/live.m3u8"))
        check(".ts" in tv.playlists.first()) { "the first playlist read lists no segment" }
        // The first ADTS frame in the audio PES stream holds the captured PCM, as the stand-in encoder keeps it.
        val audio = audioStream(tv.receivedBytes())
        val at = (0 until audio.size - 7).first { audio[it] == 0xFF.toByte() && (audio[it + 1].toInt() and 0xF6) == 0xF0 }
        val len = ((audio[at + 3].toInt() and 3) shl 11) or ((audio[at + 4].toInt() and 0xff) shl 3) or ((audio[at + 5].toInt() and 0xff) shr 5)
        // The payload runs from at + 7 to at + len, since len counts the header; more than 100
        // frames means over 400 PCM bytes.
        check(checkCounting(audio.copyOfRange(at + 7, at + len)) > 100)
        rule.stopFromTheCastingBar()
        until("stopped") { CastEngine.statusLine.value == L10n.s.stopped && "Stop" in tv.actions }
        app.close()
        tv.stop()
    }
}
