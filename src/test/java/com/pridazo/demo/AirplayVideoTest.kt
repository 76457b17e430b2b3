package com.pridazo.demo

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pridazo.demo.ui.CastEngine
import com.pridazo.demo.ui.L10n
import com.pridazo.stubs.AirplayReceiver
import com.pridazo.stubs.MediaStoreStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class AirplayVideoTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun aVideoPlaysOnTheReceiverItsPositionShowsAndItsEndEventFinishesTheCast() {
        // Seed 9 gives the same 200,000 bytes on every run, so the receiver's copy can be compared
        // byte for byte.
        val bytes = Random(9).nextBytes(200_000)
        MediaStoreStandIn.install().add(true, "Clip", "video/mp4", 2_000, bytes)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        val receiver = AirplayReceiver().start()
        val app = rule.launchApp()
        receiver.announce()
        rule.onNodeWithText(L10n.s.videoFiles).performScrollTo().performClick()
        until("list") { rule.shown("Clip") }
        rule.onNodeWithText("Clip").performClick()
        until("PIN asked") { CastEngine.pinRequested.value }
        CastEngine.submitPin(receiver.pin)
        // The receiver fills video from another thread, so the test reads it only under that
        // object's lock.
        until("video pulled") { synchronized(receiver.video) { receiver.video.size() } >= bytes.size }
        check(synchronized(receiver.video) { receiver.video.toByteArray() }.contentEquals(bytes))
        // 2.0 is the receiver's default playSeconds, which its /playback-info reports as the
        // duration once the file is loaded.
        until("position known") { CastEngine.videoDur.value == 2.0 }
        // The casting bar animates every frame, so the clock is driven by hand from here on.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription(L10n.s.back).performClick()
        until("position shown") {
            // Each try moves the paused clock 100 ms, so the bar can recompose with the newest
            // position before the text is looked for.
            rule.mainClock.advanceTimeBy(100)
            rule.onAllNodes(hasText(" / 0:02", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        until("finished") { CastEngine.statusLine.value == L10n.s.playFinished }
        check(!CastEngine.casting && CastEngine.videoCtl == null)
        app.close()
        receiver.stop()
    }
}
