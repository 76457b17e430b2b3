package com.pridazo.demo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.pridazo.demo.ui.L10n
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashGivesWayToTheMainScreen() {
        check(rule.onAllNodesWithText("PridaZo").fetchSemanticsNodes().isNotEmpty()) { "no splash" }
        rule.passSplash()
        check(rule.onAllNodesWithText(L10n.s.selectDevice).fetchSemanticsNodes().isNotEmpty()) { "no main screen" }
        check(rule.onAllNodesWithText(L10n.s.mirror).fetchSemanticsNodes().isNotEmpty()) { "no main screen" }
    }
}
