/*
 * Launches the app without passing the splash, and checks that only the splash text shows at
 * first. After passSplash's two seconds, the main screen's select-device and mirror entries must
 * show.
 */
package com.pridazo.demo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.pridazo.demo.ui.L10n
import com.pridazo.stubs.Launcher
import com.pridazo.stubs.SsdpGroup
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun splashGivesWayToTheMainScreen() {
        Launcher.launch(SsdpGroup().start()).use {
            rule.waitForIdle()
            check(rule.shown("PridaZo") && !rule.shown(L10n.s.selectDevice)) { "no splash" }
            rule.passSplash()
            check(rule.shown(L10n.s.selectDevice) && rule.shown(L10n.s.mirror)) { "no main screen" }
        }
    }
}
