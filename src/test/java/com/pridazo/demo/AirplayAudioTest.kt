package com.pridazo.demo

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.pridazo.demo.capture.CaptureProjectionService
import com.pridazo.demo.ui.CastEngine
import com.pridazo.demo.ui.CastPhase
import com.pridazo.demo.ui.L10n
import com.pridazo.stubs.AirplayReceiver
import com.pridazo.stubs.AndroidHost
import com.pridazo.stubs.AudioPolicySink
import com.pridazo.stubs.AudioPolicyStandIn
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** What the tests play into the phone: frame i is (i, -i), so order and content can be checked. */
private class CountingSource : ShadowAudioRecord.AudioRecordSource {
    private var frame = 0
    override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
        val n = size / 4 * 4
        for (i in 0 until n step 4) {
            val l = frame; val r = -frame
            b[off + i] = l.toByte(); b[off + i + 1] = (l shr 8).toByte()
            b[off + i + 2] = r.toByte(); b[off + i + 3] = (r shr 8).toByte()
            frame++
        }
        if (blocking) Thread.sleep(5)
        return n
    }
}

/** Checks that [pcm] is a run of [CountingSource]'s frames, whole and in order; returns its length in frames. */
fun checkCounting(pcm: ByteArray): Int {
    val frames = pcm.size / 4
    fun s(i: Int) = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xff)).toShort().toInt()
    for (f in 0 until frames) {
        val l = s(4 * f); val r = s(4 * f + 2)
        check(r.toShort() == (-l).toShort()) { "frame $f is ($l, $r)" }
        if (f > 0) check(l.toShort() == (s(4 * f - 4) + 1).toShort()) { "frame $f breaks the run" }
    }
    return frames
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioPolicyStandIn::class, AudioPolicySink::class])
class AirplayAudioTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val receiver = AirplayReceiver().start()
    private lateinit var app: ActivityScenario<MainActivity>

    @After
    fun close() { CastEngine.stop(); app.close(); receiver.stop() }

    private fun until(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < deadline) { "timed out: $what (status ${CastEngine.statusLine.value})" }
            AndroidHost.startServices()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun openMirrorWithReceiver() {
        ShadowAudioRecord.setSource(CountingSource())
        app = rule.launchApp()
        receiver.announce()
        rule.waitForIdle()
        rule.onNodeWithText(L10n.s.mirror).performScrollTo().performClick()
    }

    /** Streams until the receiver has half a second of sound, then stops through the casting bar. */
    private fun castThenStop() {
        until("cast started") { CastEngine.phase.value == CastPhase.CASTING }
        until("sound at the receiver") { receiver.pcmBytes().size > 44_100 * 2 }
        check(checkCounting(receiver.pcmBytes()) > 22_050)
        check(CaptureProjectionService.isForeground())
        // The casting bar animates every frame from now on, so the clock is driven by hand.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription(L10n.s.back).performClick()
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText(L10n.s.stop).performSemanticsAction(SemanticsActions.OnClick)
        until("stopped") { !CastEngine.casting && "TEARDOWN" in receiver.requests }
        check(CastEngine.statusLine.value == L10n.s.stopped && !CaptureProjectionService.isForeground())
        check(CastEngine.phase.value == CastPhase.IDLE && !CastEngine.volumeActive.value)
    }

    @Test
    fun micSoundReachesTheReceiverAfterThePinDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openMirrorWithReceiver()
        rule.onNodeWithText(L10n.s.modeMic).performClick()
        rule.onNodeWithText(L10n.s.castSound).performClick()
        until("PIN asked") { CastEngine.pinRequested.value }
        rule.onNode(hasSetTextAction()).performTextInput(receiver.pin)
        rule.onNodeWithText(L10n.s.ok).performClick()
        castThenStop()
        check(receiver.requests.take(3) == listOf("ANNOUNCE", "SETUP", "RECORD")) { receiver.requests }
    }

    @Test
    fun playbackCaptureAfterTheConsentReachesTheReceiver() {
        openMirrorWithReceiver()
        rule.onNodeWithText(L10n.s.modePlayback).performClick()
        rule.onNodeWithText(L10n.s.castSound).performClick()
        app.onActivity { AndroidHost.allowProjection(it) }
        until("PIN asked") { CastEngine.pinRequested.value }
        CastEngine.submitPin(receiver.pin)
        castThenStop()
    }
}
