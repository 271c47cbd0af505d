package com.study.kaoyanbuddy

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHomeAndSwitchesTabs() {
        rule.onNodeWithText("今日打卡").assertExists()
        rule.onNodeWithText("统计").performClick()
        rule.onNodeWithText("学习统计").assertExists()
    }
}
