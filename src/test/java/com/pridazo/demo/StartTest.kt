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
        rule.onAllNodesWithText("PridaZo").fetchSemanticsNodes().let { check(it.isNotEmpty()) { "no splash" } }
        rule.waitUntil(10_000) { rule.onAllNodesWithText(L10n.s.selectDevice).fetchSemanticsNodes().isNotEmpty() }
        check(rule.onAllNodesWithText("PridaZo").fetchSemanticsNodes().isEmpty()) { "splash still shown" }
    }
}
