package com.pridazo.demo

import android.Manifest
import android.media.AudioManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.pridazo.demo.ui.CastEngine
import com.pridazo.demo.ui.L10n
import com.pridazo.stubs.DlnaRenderer
import com.pridazo.stubs.MediaStoreStandIn
import com.pridazo.stubs.SsdpGroup
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DlnaCastTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * JUnit makes a new instance per test, so each test gets its own started SSDP group for
     * launchWith to join the renderer to.
     */
    private val ssdp = SsdpGroup().start()
    private lateinit var renderer: DlnaRenderer
    private lateinit var app: ActivityScenario<MainActivity>

    @After
    fun close() { CastEngine.stop(); app.close(); renderer.stop(); ssdp.stop() }

    private fun launchWith(r: DlnaRenderer, vararg perms: String) {
        renderer = r.start()
        ssdp.join(renderer)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*perms)
        app = rule.launchApp(ssdp)
        // The app selecting a device by this renderer's name shows it found the renderer through
        // SSDP.
        until("renderer found") { CastEngine.selected.value?.name == r.name }
    }

    @Test
    fun micSoundStreamsLiveToTheSonosPlayer() {
        ShadowAudioRecord.setSource(CountingSource())
        launchWith(DlnaRenderer("Kitchen", sonos = true), Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithText(L10n.s.mirror).performScrollTo().performClick()
        rule.onNodeWithText(L10n.s.modeMic).performClick()
        rule.onNodeWithText(L10n.s.castSound).performClick()
        // 44 header bytes plus 88,200 bytes of data; at 4 bytes a frame that is 22,050 frames, the
        // count the check below must exceed.
        until("sound at the renderer") { renderer.receivedBytes().size > 44 + 88_200 }
        val wav = renderer.receivedBytes()
        check(String(wav, 0, 4) == "RIFF" && renderer.uri!!.endsWith("/live.wav"))
        // wav.size / 4 * 4 drops a partial last frame, e.g. 88,250 bytes gives 88,248; since 44 is
        // a multiple of 4, checkCounting sees only whole frames.
        check(checkCounting(wav.copyOfRange(44, wav.size / 4 * 4)) > 22_050)
        val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        check(audio.isStreamMute(AudioManager.STREAM_MUSIC)) { "the phone plays on while casting" }
        rule.stopFromTheCastingBar()
        until("stopped") { CastEngine.statusLine.value == L10n.s.stopped && "Stop" in renderer.actions }
        check(!audio.isStreamMute(AudioManager.STREAM_MUSIC))
        // The ended cast leaves no session saved: the next start stops nothing on the renderer.
        Thread.sleep(500)
        // The Stop count is taken after the pause, so only a Stop sent by the relaunch can change
        // it.
        val stops = renderer.actions.count { it == "Stop" }
        app.close()
        app = rule.launchApp(ssdp)
        until("renderer found again") { CastEngine.selected.value?.name == "Kitchen" }
        check(renderer.actions.count { it == "Stop" } == stops) { renderer.actions }
    }

    private fun castFile(): ByteArray {
        // Seed 7 makes the 300,000 bytes repeatable, so the renderer's copy is compared whole by
        // assertArrayEquals.
        val bytes = Random(7).nextBytes(300_000)
        MediaStoreStandIn.install().add(false, "Track", "audio/mpeg", 3_000, bytes)
        rule.onNodeWithText(L10n.s.audioFiles).performScrollTo().performClick()
        until("list") { rule.shown("Track") }
        rule.onNodeWithText("Track").performClick()
        until("file pulled") { renderer.receivedBytes().size >= bytes.size }
        return bytes
    }

    @Test
    fun anAudioFilePlaysToTheEndOnTheRenderer() {
        launchWith(DlnaRenderer("TV"), Manifest.permission.READ_MEDIA_AUDIO)
        assertArrayEquals(castFile(), renderer.receivedBytes())
        // The cast is left to end on its own; nothing here stops it.
        until("finished") { !CastEngine.casting }
        check(CastEngine.statusLine.value == L10n.s.playFinished) { CastEngine.statusLine.value }
        // The next cast's bar shows no position left from this one.
        check(CastEngine.videoDur.value == 0.0 && CastEngine.videoPos.value == 0.0)
    }
}
