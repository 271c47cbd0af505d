/*
 * Tests the settings screen, reached from stats, under Robolectric on a tall 2000dp screen. setUp
 * waits out background jobs, wipes data, turns reminders on and seeds one wrong-question note and
 * one study session, so every export has content. The test changes the reminder time and checks
 * the scheduled alarm, then turns reminders off. Next it opens three shared exports and checks
 * each file's content, wipes the data, and copies the contact email. The shared helper follows
 * each export from the chooser intent to the file the FileProvider serves from the cache exports
 * folder.
 */
package com.study.kaoyanbuddy.ui

import android.app.AlarmManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.study.kaoyanbuddy.KaoyanApp
import com.study.kaoyanbuddy.MainActivity
import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<KaoyanApp>()

    @Before
    fun setUp() = runBlocking {
        // Joins every child of the application scope's Job, so background work from app start or
        // an earlier test finishes before the wipe. The !! fails if the scope has no Job.
        app.applicationScope.coroutineContext[Job]!!.children.toList().joinAll()
        app.repository.wipeAllData()
        app.userPreferences.setReminderEnabled(true)
        // Seeds the note whose title "错题甲" each export is later searched for.
        app.repository.saveNote(StudyNoteEntity(kind = "WRONG", title = "错题甲", body = "极限", subjectTag = "数学", knowledgeTags = "极限", createdAt = 0, updatedAt = 0))
        // Seeds a session from 1,000,000 to 1,600,000 ms, which is 600 seconds, so the session
        // table is not empty before the wipe.
        app.repository.saveSession(null, "数学", 1_000_000, 1_600_000, null)
    }

    @After
    fun restoreReminder() = runBlocking { app.userPreferences.setReminderEnabled(true) }

    /**
     * Runs pending main-looper work on every poll, so results posted to the main thread appear
     * while the test waits.
     */
    private fun waitUntil(condition: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Clicks an export button and waits for the chooser, then unwraps the SEND intent inside it.
     * It checks the stream URI's authority, then returns the bytes of the matching file under
     * cacheDir/exports after checking that the file is not empty.
     */
    private fun shared(button: String): ByteArray {
        rule.onNodeWithText(button).performScrollTo().performClick()
        var chooser: Intent? = null
        waitUntil {
            chooser = shadowOf(rule.activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.study.kaoyanbuddy.fileprovider", "${uri.scheme}://${uri.authority}")
        // Opening the stream needs java.io opened to Robolectric, so the provider is asked for name and size.
        app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            c.moveToFirst()
            val file = File(app.cacheDir, "exports/" + c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            // The size the provider reports must equal the file's length on disk, which ties the
            // shared URI to that file.
            assertEquals(file.length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)))
            return file.readBytes().also { assertTrue(it.isNotEmpty()) }
        }
    }

    @Test
    fun reminderExportsWipeAndCopyEmail() {
        rule.onNodeWithText("统计").performClick()
        rule.onNodeWithTag("stats_settings").performClick()

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Each round saves an hour and minute, then waits for the next alarm to land on the
        // expected local time. Input 7 and 30 gives 07:30, while input 0 and 0 gives 20:00.
        for ((h, m, expected) in listOf(Triple("7", "30", LocalTime.of(7, 30)), Triple("0", "0", LocalTime.of(20, 0)))) {
            rule.onNodeWithText("小时 0-23").performTextClearance()
            rule.onNodeWithText("小时 0-23").performTextInput(h)
            rule.onNodeWithText("分钟 0-59").performTextClearance()
            rule.onNodeWithText("分钟 0-59").performTextInput(m)
            // Several "保存" buttons exist, so the one sitting next to the minute field is picked.
            rule.onNode(hasText("保存") and hasAnySibling(hasText("分钟 0-59"))).performClick()
            waitUntil {
                val at = alarms.peekNextScheduledAlarm()?.triggerAtTime ?: 0
                Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalTime() == expected &&
                    at - System.currentTimeMillis() in 1..90_000_000
            }
        }
        // Turning off the daily reminder switch must leave no scheduled alarm.
        rule.onNode(isToggleable() and hasAnySibling(hasText("开启每日提醒"))).performClick()
        waitUntil { alarms.peekNextScheduledAlarm() == null }

        // A DOCX file is a zip. first() scans entries up to word/document.xml and fails if it is
        // missing, and readBytes then reads only that entry.
        val docx = ZipInputStream(ByteArrayInputStream(shared("导出错题本 DOCX（分享）")))
        generateSequence { docx.nextEntry }.first { it.name == "word/document.xml" }
        assertTrue(docx.readBytes().decodeToString().contains("错题甲"))
        assertTrue(JSONObject(shared("完整备份 JSON（仅元数据）（分享）").decodeToString()).toString().contains("错题甲"))
        // Reads the Excel export with jxl. At least one sheet must hold a cell containing the note
        // title.
        assertTrue(jxl.Workbook.getWorkbook(ByteArrayInputStream(shared("导出 Excel"))).sheets.any { it.findCell("错题甲") != null })

        rule.onNodeWithText("清空数据").performScrollTo().performClick()
        rule.onNodeWithText("删除本地数据").performClick()
        // Both the note table and the session table must end up empty after the wipe is confirmed.
        waitUntil { runBlocking { app.database.studyNoteDao().getAllOnce().isEmpty() && app.database.studySessionDao().getAllOnce().isEmpty() } }
        waitUntil { rule.onAllNodesWithText("已清空全部数据").fetchSemanticsNodes().isNotEmpty() }
        // The message covers the bottom of the screen until it times out.
        waitUntil { rule.onAllNodesWithText("已清空全部数据").fetchSemanticsNodes().isEmpty() }

        // Copying the developer email must put that text in the first item of the clipboard's
        // primary clip.
        rule.onNodeWithText("复制开发者邮箱").performScrollTo().performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("developer@contact.example", clip.getItemAt(0).text)
    }
}
