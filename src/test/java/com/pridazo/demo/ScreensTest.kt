/*
 * Exercises MainActivity's screens: renaming and hiding a device, switching the language, opening
 * the legal links, and asking for the media permission before listing files. Each test starts on
 * the main screen, because @Before launches past the splash. Settings that must persist are
 * checked after the activity is recreated. @After closes the scenario.
 */
package com.pridazo.demo

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import com.pridazo.demo.ui.CastEngine
import com.pridazo.demo.ui.L10n
import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.api.DeviceType
import com.pridazo.stubs.MediaStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var app: ActivityScenario<MainActivity>

    @Before
    fun launch() {
        app = rule.launchApp()
    }

    @After
    fun close() = app.close()

    private fun gone(text: String) = !rule.shown(text)

    private fun restart() {
        // recreate() rebuilds the activity as after a configuration change, so only state the app
        // keeps outside the old activity survives.
        app.recreate()
        rule.waitForIdle()
    }

    private fun activity(): MainActivity {
        // onActivity runs the block on the main thread and returns after it, so a is set before it
        // is read.
        var a: MainActivity? = null
        app.onActivity { a = it }
        return a!!
    }

    @Test
    fun renameThenHideADeviceAndKeepItAcrossARestart() {
        // The device is put into CastEngine.devices directly, with no discovery involved.
        CastEngine.devices.add(AirDevice("renderer-1", "Living Room", "127.0.0.1", DeviceType.DLNA))
        val s = L10n.s
        rule.onNodeWithText(s.selectDevice).performClick()
        rule.onNodeWithContentDescription(s.more).performClick()
        rule.onNodeWithText(s.rename).performClick()
        // onNode needs exactly one node with a set-text action, so the rename dialog must have a
        // single editable field.
        rule.onNode(hasSetTextAction()).performTextReplacement("Sofa")
        rule.onNodeWithText(s.ok).performClick()
        rule.onNodeWithText("Sofa").assertIsDisplayed()
        check(gone("Living Room"))

        rule.onNodeWithContentDescription(s.more).performClick()
        rule.onNodeWithText(s.hide).performClick()
        check(gone("Sofa"))
        restart()
        // The recreated activity shows the splash again, so it is passed before the device list is
        // opened.
        rule.passSplash()
        rule.onNodeWithText(s.selectDevice).performClick()
        rule.onNodeWithText(s.noDevices).assertIsDisplayed()
        check(gone("Sofa") && gone("Living Room"))
    }

    @Test
    fun theLanguageSwitchesEveryTextAndSurvivesARestart() {
        rule.onNodeWithContentDescription(L10n.s.settings).performClick()
        // The screen is expected in Chinese first; tapping English must make "Language" appear and
        // the Chinese label disappear.
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Language").assertIsDisplayed()
        check(gone("语言"))
        restart()
        // Still on the settings screen in English after recreation, so both the screen and the
        // language survive.
        rule.onNodeWithText("Mute the phone while casting").assertIsDisplayed()
        rule.onNodeWithText("中文").performClick()
        rule.onNodeWithText("语言").assertIsDisplayed()
    }

    @Test
    fun theLegalLinksOpenBrowserAndMail() {
        val shadowApp = shadowOf(activity().application)
        rule.onNodeWithContentDescription(L10n.s.settings).performClick()
        rule.onNodeWithText(L10n.s.legal).performScrollTo().performClick()
        rule.onNodeWithText(L10n.s.privacy).performClick()
        rule.onNodeWithText(L10n.s.terms).performClick()
        rule.onNodeWithText(L10n.s.emailDeveloper).performClick()
        // nextStartedActivity hands the newest first.
        val started = generateSequence { shadowApp.nextStartedActivity }.toList()
        // reversed puts the intents back in tap order: privacy, terms, then mail.
        assertEquals(
            listOf(
                Intent.ACTION_VIEW to "https://legal.example/PRIVACY.md",
                Intent.ACTION_VIEW to "https://legal.example/TERMS.md",
                Intent.ACTION_SENDTO to "mailto:contact@legal.example",
            ),
            started.reversed().map { it.action to it.dataString },
        )
    }

    @Test
    fun aMediaListAsksForThePermissionThenShowsTheItems() {
        val media = MediaStoreStandIn.install()
        media.add(false, "Song A", "audio/wav", 65_000, ByteArray(16))
        media.add(true, "Clip B", "video/mp4", 5_000, ByteArray(16))
        rule.onNodeWithText(L10n.s.audioFiles).performScrollTo().performClick()
        // Without the permission the list shows a grant button; tapping it must request exactly
        // READ_MEDIA_AUDIO.
        rule.onNodeWithText(L10n.s.grant).performClick()
        val asked = shadowOf(activity()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO), asked.requestedPermissions.toList())

        shadowOf(activity().application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        rule.onNodeWithContentDescription(L10n.s.back).performClick()
        rule.onNodeWithText(L10n.s.audioFiles).performScrollTo().performClick()
        // The query runs on the IO dispatcher, outside what the rule waits for.
        rule.waitUntil { !gone("Song A") }
        rule.onNodeWithText("Song A").assertIsDisplayed()
        // A duration of 65,000 must show as 1:05, one minute and five seconds.
        rule.onNodeWithText("1:05").assertIsDisplayed()
        // Clip B was added with true and a video type, so the audio list must leave it out.
        check(gone("Clip B"))
    }
}
