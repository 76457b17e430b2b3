/*
 * Streams captured sound to an HTTP client and reads it back as ADTS frames, whose payloads are
 * checked as counting PCM. The first 70,000 frames must be whole, in order and near full scale.
 * After volume 50 and a drained second of frames, every peak must be at most half scale. Stopping
 * from the casting bar must end the stream and clear its URL.
 */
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
import java.io.DataInputStream
import java.io.EOFException
import java.net.URL
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioPolicyStandIn::class, AudioPolicySink::class])
class HttpStreamTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** The payloads of the next ADTS frames, at least [bytes] of them. */
    private fun DataInputStream.frames(bytes: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        // The loop stops only after whole frames, so it can return more than bytes.
        while (out.size() < bytes) {
            // The mask 0xF6 keeps the 12 sync bits and the two layer bits, which must be 0; it
            // ignores the version bit and the protection-absent bit.
            val h = ByteArray(7).also(::readFully)
            check(h[0] == 0xFF.toByte() && (h[1].toInt() and 0xF6) == 0xF0) { "no ADTS sync" }
            // The 13-bit frame length spans bytes 3 to 5 and includes the 7-byte header; e.g.
            // 0x00, 0x80, 0xE0 give 0 + 1024 + 7 = 1031, so 1024 payload bytes are read.
            val len = ((h[3].toInt() and 3) shl 11) or ((h[4].toInt() and 0xff) shl 3) or ((h[5].toInt() and 0xff) shr 5)
            out.write(ByteArray(len - 7).also(::readFully))
        }
        return out.toByteArray()
    }

    @Test
    fun anHttpClientHearsTheCapturedSoundAtTheSetVolumeUntilStop() {
        ShadowAudioRecord.setSource(CountingSource())
        // Small input buffers, so that one chunk waits for the encoder's buffers more than once.
        AndroidHost.installAacEncoder(inputSize = 128)
        val app = rule.launchApp()
        rule.onNodeWithText(L10n.s.mirror).performScrollTo().performClick()
        rule.onNodeWithText(L10n.s.httpStream).performScrollTo().performClick()
        app.onActivity { AndroidHost.allowProjection(it) }
        until("streaming") { CastEngine.httpStreamUrl.value != null }
        // The casting bar animates every frame from now on, so the clock is driven by hand.
        rule.mainClock.autoAdvance = false
        until("URL shown") { rule.mainClock.advanceTimeBy(100); rule.shown(L10n.s.streamUrl + CastEngine.httpStreamUrl.value) }
        val stream = DataInputStream(URL(CastEngine.httpStreamUrl.value).openStream())
        // Only the little-endian left sample of each 4-byte frame is measured, as a signed 16-bit
        // value.
        fun loudest(pcm: ByteArray) = (0 until pcm.size / 4).maxOf { f -> kotlin.math.abs(((pcm[4 * f + 1].toInt() shl 8) or (pcm[4 * f].toInt() and 0xff)).toShort().toInt()) }
        val full = stream.frames(4 * 70_000)
        // The left sample is the frame number cut to 16 bits, so any 65,536 consecutive frames
        // reach 32,768 in magnitude; above 30,000 means full volume.
        check(checkCounting(full) >= 70_000 && loudest(full) > 30_000)
        CastEngine.setVolume(50)
        // 44,100 frames are read and thrown away, so frames made before the volume change pass
        // before peaks are measured.
        stream.frames(4 * 44_100)
        // At 50 every peak must be at most 16,384, half of the 32,768 seen at full volume.
        check(loudest(stream.frames(4 * 70_000)) <= 16_384)
        rule.stopFromTheCastingBar()
        // Int.MAX_VALUE bytes are never reached, so this read ends only by an exception, and it
        // must be readFully's EOFException.
        val closed = runCatching { stream.frames(Int.MAX_VALUE) }.exceptionOrNull()
        check(closed is EOFException) { "the stream goes on: $closed" }
        until("stopped") { CastEngine.statusLine.value == L10n.s.stopped && CastEngine.httpStreamUrl.value == null }
        app.close()
    }
}
