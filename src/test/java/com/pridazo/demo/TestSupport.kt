package com.pridazo.demo

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.pridazo.demo.ui.CastEngine
import com.pridazo.demo.ui.CastPhase
import com.pridazo.demo.ui.L10n
import com.pridazo.stubs.AndroidHost
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.pridazo.stubs.Launcher
import com.pridazo.stubs.SsdpGroup

/** Starts the app with SSDP on 127.0.0.1 and lets the splash run out, as a user waits for it. */
fun ComposeTestRule.launchApp(ssdp: SsdpGroup = SsdpGroup().start()): ActivityScenario<MainActivity> =
    Launcher.launch(ssdp).also { passSplash() }

fun ComposeTestRule.passSplash() {
    mainClock.advanceTimeBy(2_000)
    waitForIdle()
}

/** Whether a node shows [text]. */
fun ComposeTestRule.shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** What the tests play into the phone: frame i is (i, -i), so order and content can be checked. */
class CountingSource : ShadowAudioRecord.AudioRecordSource {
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

/** Waits for [cond], doing meanwhile what the system does: starting services, running the main looper. */
fun until(what: String, cond: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!cond()) {
        check(System.currentTimeMillis() < deadline) { "timed out: $what (status ${CastEngine.statusLine.value})" }
        AndroidHost.startServices()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Goes back to the main screen and taps Stop in the casting bar. */
fun ComposeTestRule.stopFromTheCastingBar() {
    // The renderer may pull before the app marks the cast as started and shows the bar.
    until("casting") { CastEngine.phase.value == CastPhase.CASTING }
    // The casting bar animates every frame, so the clock is driven by hand from here on.
    mainClock.autoAdvance = false
    onNodeWithContentDescription(L10n.s.back).performClick()
    mainClock.advanceTimeBy(1_000)
    onNodeWithText(L10n.s.stop).performSemanticsAction(SemanticsActions.OnClick)
}
