/*
 * Drives the app through its Compose UI under Robolectric against a local AirPlay receiver. Each
 * test launches the app, announces the receiver, opens mirroring, chooses a sound mode, answers
 * the PIN, waits for half a second of sound at the receiver, then stops from the casting bar. The
 * microphone test also presses volume keys through the accessibility service and checks the
 * warning shown when the receiver refuses. The playback test grants screen projection consent
 * before the PIN. The receiver, the engine and the activity are shut down after each test.
 */
package com.pridazo.demo

import android.Manifest
import android.content.pm.ServiceInfo
import android.view.KeyEvent
import com.pridazo.demo.accessibility.PridaZoAccessibilityService
import org.robolectric.Robolectric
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioPolicyStandIn::class, AudioPolicySink::class])
class AirplayAudioTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * The receiver starts when the test class is constructed, and JUnit constructs one instance
     * per test, so each test gets its own.
     */
    private val receiver = AirplayReceiver().start()
    private lateinit var app: ActivityScenario<MainActivity>

    @After
    fun close() { CastEngine.stop(); app.close(); receiver.stop() }

    private fun openMirrorWithReceiver() {
        // The recording source is set before launch so that capture reads these samples, which
        // checkCounting later looks for at the receiver.
        ShadowAudioRecord.setSource(CountingSource())
        app = rule.launchApp()
        receiver.announce()
        rule.waitForIdle()
        rule.onNodeWithText(L10n.s.mirror).performScrollTo().performClick()
    }

    /** Streams until the receiver has half a second of sound. */
    private fun awaitSound() {
        until("cast started") { CastEngine.phase.value == CastPhase.CASTING }
        // 44_100 * 2 bytes is 22,050 frames of 16-bit stereo, half a second at 44.1 kHz; -15 dB is
        // the receiver volume expected at 50%.
        until("sound at the receiver at 50%") { receiver.pcmBytes().size > 44_100 * 2 && receiver.volumeDb == -15f }
        // The count from checkCounting must pass 22,050, the same half second.
        check(checkCounting(receiver.pcmBytes()) > 22_050)
        check(CaptureProjectionService.isForeground())
    }

    /** Stops through the casting bar; the receiver sees TEARDOWN. */
    private fun stop() {
        rule.stopFromTheCastingBar()
        // Both the stopped status and the receiver's TEARDOWN must be seen.
        until("stopped") { CastEngine.statusLine.value == L10n.s.stopped && "TEARDOWN" in receiver.requests }
        check(!CastEngine.casting && !CaptureProjectionService.isForeground())
        check(CastEngine.phase.value == CastPhase.IDLE && !CastEngine.volumeActive.value)
    }

    @Test
    fun micSoundReachesTheReceiverAfterThePinDialog() {
        // The permission is granted up front, so no system permission prompt appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openMirrorWithReceiver()
        rule.onNodeWithText(L10n.s.modeMic).performClick()
        rule.onNodeWithText(L10n.s.castSound).performClick()
        until("PIN asked") { CastEngine.pinRequested.value }
        rule.onNode(hasSetTextAction()).performTextInput(receiver.pin)
        rule.onNodeWithText(L10n.s.ok).performClick()
        awaitSound()
        // No projection consent here: the capture service runs as a microphone service.
        check(AndroidHost.services.last().foregroundServiceType == ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        val keys = Robolectric.buildService(PridaZoAccessibilityService::class.java).create().get()
        // The system hands the service the keys it filters.
        val onKey = PridaZoAccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
        fun press(code: Int) = onKey.invoke(keys, KeyEvent(KeyEvent.ACTION_DOWN, code)) as Boolean
        // true means the service consumed the key.
        check(press(KeyEvent.KEYCODE_VOLUME_UP))
        // One step up takes -15 dB to -13.5 dB.
        until("volume up") { receiver.volumeDb == -13.5f }
        // The receiver refuses the next volume request.
        receiver.refuseVolume = true
        press(KeyEvent.KEYCODE_VOLUME_DOWN)
        // The main clock is stepped by hand, 100 ms per poll, until both the warning flag and its
        // text are seen.
        rule.mainClock.autoAdvance = false
        until("refusal shown") { rule.mainClock.advanceTimeBy(100); CastEngine.volumeWarn.value && rule.shown(L10n.s.volumeUnsupported) }
        stop()
        // ANNOUNCE, SETUP and RECORD must be the first three requests, in that order.
        check(receiver.requests.take(3) == listOf("ANNOUNCE", "SETUP", "RECORD")) { receiver.requests }
    }

    @Test
    fun playbackCaptureAfterTheConsentReachesTheReceiver() {
        openMirrorWithReceiver()
        rule.onNodeWithText(L10n.s.modePlayback).performClick()
        rule.onNodeWithText(L10n.s.castSound).performClick()
        // Projection consent is granted once the activity exists.
        app.onActivity { AndroidHost.allowProjection(it) }
        until("PIN asked") { CastEngine.pinRequested.value }
        // The PIN goes straight to the engine instead of through the dialog.
        CastEngine.submitPin(receiver.pin)
        awaitSound()
        stop()
    }
}
