package com.pridazo.demo

import androidx.compose.ui.test.junit4.ComposeTestRule

/** Lets the splash run out, as a user waits for it. */
fun ComposeTestRule.passSplash() {
    mainClock.advanceTimeBy(2_000)
    waitForIdle()
}
