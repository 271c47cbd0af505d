/*
 * Runs UI flows for the home, plan, timer and note screens through MainActivity under Robolectric,
 * with a default-sized screen. Each test wipes repository data first. It then drives the UI with
 * text and tag lookups and waits up to 10 seconds for expected messages to appear. Some tests also
 * check side effects outside Compose: the ongoing timer notification, a file copied from a picked
 * image, and the started-activity intents recorded by the Robolectric shadows.
 */
package com.study.kaoyanbuddy.ui

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.study.kaoyanbuddy.KaoyanApp
import com.study.kaoyanbuddy.MainActivity
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter, because rule.activity exists only once the rule has launched the activity.
     * A property initializer would run when the test instance is built, which is earlier.
     */
    private val app get() = rule.activity.application as KaoyanApp

    @Before
    fun wipe() = runBlocking { app.repository.wipeAllData() }

    /**
     * Waits up to 10 seconds for a node whose text matches exactly.
     */
    private fun see(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 10_000)

    /**
     * Reads the Text semantics of the tagged node and joins the parts with ", ". A single-text
     * node yields its plain text, such as "0秒".
     */
    private fun textOf(tag: String) =
        rule.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun homeCheckInTwiceSaysSoAndStreakIsOne() {
        click("今日打卡")
        see("今日打卡成功，继续保持！")
        see("今日已打卡")
        see("1 天")
        click("今日打卡")
        see("今天已经打卡过啦")
    }

    @Test
    fun planBlankTitleRefusedThenAddedToggledDeleted() {
        // On the default screen size the plans button can sit below the fold, so the scrollable
        // container is scrolled to it first.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("查看计划"))
        click("查看计划")
        rule.onNodeWithTag("plans_add").performClick()
        // Saving with an empty title is refused. The form stays open for the title typed next.
        click("保存")
        see("请填写计划标题")
        rule.onNodeWithTag("plan_title").performTextInput("高数复习")
        click("保存")
        see("已完成 0/30 天 · 今日已学 0 分钟")
        // Marking today done moves the completed count from 0 to 1 and turns the button into an
        // undo.
        click("今日完成")
        see("已完成 1/30 天 · 今日已学 0 分钟")
        see("撤销今日完成")
        click("删除")
        see("还没有学习计划，点击「新建计划」开始吧。")
        click("首页")
        see("查看计划")
    }

    @Test
    fun savedStopwatchSessionShowsOnHomeAndStats() {
        click("统计")
        // With the data wiped, the weekly total starts at "0秒".
        rule.onNodeWithTag("stats_week_total").assertTextEquals("0秒")
        click("计时")
        click("开始")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // single() fails unless exactly one notification exists. That notification must carry
        // FLAG_ONGOING_EVENT while the stopwatch runs.
        assertTrue(notifications.allNotifications.single().flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Sleeps in real time so at least one second passes. A shorter session is refused as too
        // short, as the next test shows.
        Thread.sleep(1_200)
        click("暂停")
        click("保存")
        rule.onNodeWithText("本次学了什么").performTextInput("极限")
        // With the save dialog open, "保存" matches two nodes. The dialog's button is the last one.
        rule.onAllNodesWithText("保存").onLast().performClick()
        see("已记录本次学习")
        // Saving the session must remove the ongoing notification.
        assertTrue(notifications.allNotifications.isEmpty())
        click("首页")
        rule.waitUntil(10_000) { textOf("home_today") != "0秒" }
        val today = textOf("home_today")
        // Only 1 to 99 seconds pass: "1秒" matches, while "0秒" and "120秒" do not.
        assertTrue(today, today.matches(Regex("[1-9]\\d?秒")))
        click("统计")
        // With a single session, the weekly total on the stats screen must equal today's home
        // total.
        rule.waitUntil(10_000) { textOf("stats_week_total") == today }
    }

    @Test
    fun timerRefusesRepeatedTagAndShortSave() {
        click("计时")
        // The second time the tag is added, the chip from the first pass already exists. The wait
        // passes right away, and the duplicate message is checked after the loop.
        repeat(2) {
            rule.onNodeWithText("自定义科目").performScrollTo().performTextInput("线代")
            rule.onNodeWithText("添加").performScrollTo().performClick()
            rule.waitUntilAtLeastOneExists(hasContentDescription("删除线代"), 10_000)
        }
        see("「线代」已在标签里")
        // Waits for the duplicate message to go away before the chip's delete button is clicked.
        rule.waitUntilDoesNotExist(hasText("「线代」已在标签里"), 10_000)
        rule.onNodeWithContentDescription("删除线代").performScrollTo().performClick()
        rule.waitUntilDoesNotExist(hasText("线代"), 10_000)
        // Saving a stopwatch that never ran is refused as too short.
        click("保存")
        rule.onAllNodesWithText("保存").onLast().performClick()
        see("时长太短，再多学一会儿吧")
    }

    @Test
    fun noteWithPickedImageFilteredAnalysedAndDeleted() {
        val picked = Uri.parse("content://gallery/1")
        // Serves three bytes for the gallery URI, so the copied image's size can be checked later.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        click("笔记")
        click("新建笔记")
        click("知识点")
        rule.onNodeWithText("标题").performTextInput("极限定义")
        rule.onNodeWithText("科目").performTextInput("数学")
        rule.onNodeWithText("添加图片").performScrollTo().performClick()
        val activity = shadowOf(rule.activity)
        // Pulls started activities until one is a GET_CONTENT picker. first() throws if the queue
        // runs out without a match.
        val request = generateSequence { activity.nextStartedActivityForResult?.intent }
            .first { it.action == Intent.ACTION_GET_CONTENT }
        // Hands the picked URI back to the activity as an OK result, as a gallery pick would.
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
        see("移除")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        see("知识点 · 数学")
        // Saving copies the picture into filesDir/note_images. single() requires exactly one file,
        // and its 3 bytes must match the source.
        val image = File(app.filesDir, "note_images").listFiles()!!.single()
        assertEquals(3L, image.length())
        // The wrong-question filter hides the knowledge note, and switching back to the knowledge
        // filter shows it again.
        click("错题")
        see("没有符合条件的笔记")
        click("知识点")
        see("极限定义")
        // A search term the note does not contain empties the list. Clearing the search brings the
        // note back.
        rule.onNodeWithText("搜索笔记").performTextInput("无关")
        see("没有符合条件的笔记")
        rule.onNodeWithText("搜索笔记").performTextClearance()
        // Waits for the save message to go away before clicking further down the screen.
        rule.waitUntilDoesNotExist(hasText("已保存"), 10_000)
        rule.onNodeWithText("AI 解析").performScrollTo().performClick()
        see("解析笔记")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("删除").performScrollTo().performClick()
        see("还没有笔记")
        // Deleting the note must also delete its copied image file.
        rule.waitUntil(10_000) { !image.exists() }
    }
}
