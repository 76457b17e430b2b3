/*
 * Plays a three-second WAV file chosen from the audio file list to the receiver, after the PIN,
 * until the player reports the end. The test then checks that every whole packet arrived byte for
 * byte and that TEARDOWN was sent.
 */
package com.pridazo.demo

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pridazo.demo.ui.CastEngine
import com.pridazo.demo.ui.L10n
import com.pridazo.stubs.AirplayReceiver
import com.pridazo.stubs.AndroidHost
import com.pridazo.stubs.MediaStoreStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AirplayFileTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun anAudioFilePlaysToTheEndOnTheReceiver() {
        // Three seconds of (i, -i) frames.
        val pcm = ByteArray(4 * 132_300).also { CountingSource().readInByteArray(it, 0, it.size, false) }
        // 4 * 132_300 bytes is 132,300 stereo 16-bit frames, three seconds at 44.1 kHz, matching
        // the 3_000 ms duration given below.
        AndroidHost.installAudioFile()
        MediaStoreStandIn.install().add(false, "Song", "audio/wav", 3_000, pcm)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val receiver = AirplayReceiver().start()
        val app = rule.launchApp()
        receiver.announce()
        rule.onNodeWithText(L10n.s.audioFiles).performScrollTo().performClick()
        until("list") { rule.shown("Song") }
        rule.onNodeWithText("Song").performClick()
        until("PIN asked") { CastEngine.pinRequested.value }
        CastEngine.submitPin(receiver.pin)
        until("played to the end") { CastEngine.statusLine.value == L10n.s.playFinished }
        // 1408 bytes is 352 frames of 4 bytes; 529,200 / 1408 gives 375 packets, or 528,000 bytes,
        // so the last 1,200 bytes (300 frames) are not expected.
        val got = receiver.pcmBytes()
        // Whole packets of 352 frames arrive; the last part-packet does not.
        check(got.size == pcm.size / 1408 * 1408 && got.contentEquals(pcm.copyOf(got.size)))
        check("TEARDOWN" in receiver.requests)
        app.close()
        receiver.stop()
    }
}
