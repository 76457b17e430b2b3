package com.pridazo.demo

import androidx.compose.ui.test.junit4.ComposeTestRule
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
