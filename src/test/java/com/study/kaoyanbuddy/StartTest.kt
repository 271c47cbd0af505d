package com.study.kaoyanbuddy

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.study.kaoyanbuddy.widget.StudyWidgetProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun bottomBarSwitchesScreensAndStatsOpensSettings() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("今日打卡").assertExists()
            for ((tab, title) in listOf("计划" to "学习计划", "计时" to "专注计时", "笔记" to "笔记本", "统计" to "学习统计", "首页" to "今日打卡")) {
                rule.onNodeWithText(tab).performClick()
                rule.onNodeWithText(title).assertExists()
            }
            rule.onNodeWithText("统计").performClick()
            rule.onNodeWithText("设置").performClick()
            rule.onNodeWithText("开启每日提醒").assertExists()
        }
    }

    @Test
    fun widgetFocusExtraOpensTimer() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(StudyWidgetProvider.EXTRA_LAUNCH_TIMER, true)
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.onNodeWithText("专注计时").assertExists()
            rule.onNodeWithText("今日打卡").assertDoesNotExist()
        }
    }
}
