package com.study.kaoyanbuddy.data

import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.study.kaoyanbuddy.KaoyanApp
import com.study.kaoyanbuddy.ai.ReviewSuggestion
import com.study.kaoyanbuddy.data.db.KaoyanDatabase
import com.study.kaoyanbuddy.data.db.dao.TagSum
import com.study.kaoyanbuddy.data.db.entity.AiAttachmentEntity
import com.study.kaoyanbuddy.data.db.entity.AiConversationEntity
import com.study.kaoyanbuddy.data.db.entity.AiMessageEntity
import com.study.kaoyanbuddy.data.db.entity.CheckInEntity
import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity
import com.study.kaoyanbuddy.data.db.entity.StudyPlanEntity
import com.study.kaoyanbuddy.data.db.migration.MIGRATION_1_2
import com.study.kaoyanbuddy.data.db.migration.MIGRATION_2_3
import com.study.kaoyanbuddy.data.db.migration.MIGRATION_3_4
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import jxl.Workbook
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudyRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<KaoyanApp>()
    private val repo get() = app.repository
    private val db get() = app.database
    private val today = LocalDate.now().toEpochDay()
    // Local noon keeps sessions inside today (and its UTC day) in any zone within ±12h.
    private val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private val min = 60_000L

    // The database is a process singleton that may outlive the previous test's application.
    @Before
    fun wipe() = runBlocking { repo.wipeAllData() }

    private fun plan(title: String = "数学") = StudyPlanEntity(
        title = title, detail = "", startEpochDay = today, endEpochDay = today + 6,
        targetMinutesPerDay = 60, colorIndex = 0, createdAtMillis = 0
    )

    private fun note(uris: List<String>) = StudyNoteEntity(
        kind = "WRONG", title = "极限", body = "b", subjectTag = "数学", knowledgeTags = "极限|导数",
        imageUris = NoteImageStore.joinList(uris), createdAt = 0, updatedAt = 0
    )

    private fun image(name: String, dir: String = "note_images") =
        File(app.filesDir, dir).apply { mkdirs() }.resolve(name).apply { writeText("png") }

    @Test
    fun checkInCountsOnceADayAndFeedsStreak() = runBlocking {
        assertEquals(0, repo.streakDays())
        assertTrue(repo.checkInToday("a"))
        assertFalse(repo.checkInToday("b"))
        assertEquals(listOf("a"), repo.observeCheckIns().first().map { it.note })
        assertEquals(1, repo.streakDays())
        assertTrue(repo.widgetSummary().checkedInToday)
        db.checkInDao().insert(CheckInEntity(epochDay = today - 1, note = "", createdAt = 0))
        db.checkInDao().insert(CheckInEntity(epochDay = today - 3, note = "", createdAt = 0))
        assertEquals(2, repo.streakDays())
    }

    @Test
    fun savedSessionShowsInTodayBarsSubjectsWeekAndWidget() = runBlocking {
        repo.saveSession(null, "英语", noon, noon + 30 * min, "阅读")
        repo.saveSession(null, " ", noon, noon + 90_000, null)
        val old = noon - 10 * 86_400_000L
        repo.saveSession(null, "政治", old, old + 10 * min, null)

        assertEquals(1890L, repo.observeTodaySeconds().first())
        val bars = repo.last7DayBars()
        assertEquals(7, bars.size)
        assertEquals(today, bars.last().day)
        assertEquals(1890L, bars.last().totalSec)
        assertEquals(
            listOf(TagSum("英语", 1800), TagSum("政治", 600), TagSum("综合", 90)),
            repo.last30DayBySubject()
        )
        assertEquals(1890L, repo.weekTotalSeconds())
        assertEquals(WidgetSummary(1890, 0, false), repo.widgetSummary())
    }

    @Test
    fun sessionBeforeUtcMidnightCountsToItsLocalDay() = runBlocking {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            // 01:00 in Shanghai is 17:00 of the day before in UTC.
            val earlyMorning = LocalDate.now().atTime(1, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            repo.saveSession(null, "英语", earlyMorning, earlyMorning + 30 * min, null)
            assertEquals(listOf(0L, 1800L), repo.last7DayBars().takeLast(2).map { it.totalSec })
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun versionOneDatabaseUpgradesToTablesTheDaosRead() = runBlocking {
        app.openOrCreateDatabase("v1.db", 0, null).apply {
            execSQL("CREATE TABLE `study_sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `planId` INTEGER, `tag` TEXT NOT NULL, `epochDay` INTEGER NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `durationSec` INTEGER NOT NULL, `learnedSummary` TEXT)")
            execSQL("CREATE TABLE `check_ins` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `day` INTEGER NOT NULL, `note` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
            execSQL("CREATE UNIQUE INDEX `index_check_ins_day` ON `check_ins` (`day`)")
            execSQL("CREATE TABLE `study_plans` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `detail` TEXT NOT NULL, `startEpochDay` INTEGER NOT NULL, `endEpochDay` INTEGER NOT NULL, `targetMinutesPerDay` INTEGER NOT NULL, `colorIndex` INTEGER NOT NULL, `createdAtMillis` INTEGER NOT NULL, `isCompleted` INTEGER NOT NULL, `isArchived` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
            version = 1
            close()
        }
        val upgraded = Room.databaseBuilder(app, KaoyanDatabase::class.java, "v1.db")
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4).build()
        val old = StudyRepository(upgraded, app)
        val noteId = old.saveNote(note(emptyList()))
        assertEquals(listOf(noteId), old.observeNotes("WRONG").first().map { it.id })
        val planId = old.savePlan(plan())
        assertTrue(old.togglePlanTodayCompleted(planId))
        assertEquals(1, old.planProgressDetail(old.getPlan(planId)!!).completedDays)

        val chat = upgraded.aiChatDao()
        val conversationId = chat.insertConversation(AiConversationEntity(title = "t", provider = "p", model = "m", createdAt = 1, updatedAt = 1))
        val messageId = chat.insertMessage(AiMessageEntity(conversationId = conversationId, role = "user", text = "q", createdAt = 1))
        chat.insertAttachments(listOf(AiAttachmentEntity(messageId = messageId, conversationId = conversationId, localPath = "a.png", byteSize = 1, selectedByUser = true)))
        assertEquals(listOf("t"), chat.observeConversations().first().map { it.title })
        assertEquals(listOf("q"), chat.observeMessages(conversationId).first().map { it.text })
        assertEquals(listOf("a.png"), chat.observeAttachments(conversationId).first().map { it.localPath })
        upgraded.close()
    }

    @Test
    fun planSavesShowsProgressTogglesAndDropsProgressOnDelete() = runBlocking {
        val id = repo.savePlan(plan())
        assertEquals(id, repo.savePlan(repo.getPlan(id)!!.copy(title = "高数")))
        val p = repo.getPlan(id)!!
        assertEquals("高数", p.title)
        repo.saveSession(id, "数学", noon, noon + 25 * min, null)

        var d = repo.planProgressDetail(p)
        assertEquals(7, d.totalDays)
        assertEquals(25, d.todayMinutes)
        assertEquals(0, d.completedDays)
        assertFalse(d.todayCompleted)

        assertTrue(repo.togglePlanTodayCompleted(id))
        d = repo.planProgressDetail(p)
        assertEquals(1, d.completedDays)
        assertTrue(d.todayCompleted)
        assertEquals(listOf(id), repo.observePlanIdsCompletedToday().first())

        assertFalse(repo.togglePlanTodayCompleted(id))
        assertFalse(repo.isPlanCompletedToday(id))
        assertEquals(0, repo.planProgressDetail(p).completedDays)

        assertTrue(repo.togglePlanTodayCompleted(id))
        repo.deletePlan(p)
        assertTrue(repo.observePlans().first().isEmpty())
        assertTrue(db.planDailyProgressDao().getAllOnce().isEmpty())
    }

    @Test
    fun noteImageFilesGoWithRemovalAndWithTheNote() = runBlocking {
        val a = image("a.png")
        val b = image("b.png")
        val outside = image("c.png", "other")
        val ua = Uri.fromFile(a).toString()
        val ub = Uri.fromFile(b).toString()
        val id = repo.saveNote(note(listOf(ua, ub)))
        val saved = repo.getNote(id)!!
        assertEquals(listOf(ua, ub), NoteImageStore.parseList(saved.imageUris))

        repo.saveNote(saved.copy(imageUris = ub), removedImageUris = listOf(ua, Uri.fromFile(outside).toString()))
        assertFalse(a.exists())
        assertTrue(b.exists())
        assertTrue(outside.exists())

        repo.deleteNote(repo.getNote(id)!!)
        assertFalse(b.exists())
        assertNull(repo.getNote(id))
    }

    @Test
    fun excelExportHoldsAllDataAndWipeEmptiesEverything() = runBlocking {
        val planId = repo.savePlan(plan("英语计划"))
        repo.saveSession(planId, "英语", noon, noon + 5 * min, "作文")
        repo.togglePlanTodayCompleted(planId)
        val img = image("x.png")
        repo.saveNote(note(listOf(Uri.fromFile(img).toString())))
        repo.checkInToday()

        val out = ByteArrayOutputStream()
        repo.exportFullExcel(out)
        val wb = Workbook.getWorkbook(ByteArrayInputStream(out.toByteArray()))
        assertEquals(listOf("学习会话", "学习计划", "错题与笔记"), wb.sheetNames.toList())
        assertEquals(listOf(2, 2, 2), wb.sheets.map { it.rows })
        assertEquals(listOf("300", "英语", "$planId", "作文"), (2..5).map { wb.getSheet(0).getCell(it, 1).contents })
        assertEquals("英语计划", wb.getSheet(1).getCell(0, 1).contents)
        assertEquals("${today + 6}", wb.getSheet(1).getCell(3, 1).contents)
        assertEquals(listOf("错题", "极限"), (0..1).map { wb.getSheet(2).getCell(it, 1).contents })
        wb.close()

        repo.wipeAllData()
        assertTrue(db.studySessionDao().getAllOnce().isEmpty())
        assertTrue(db.studyPlanDao().getAllOnce().isEmpty())
        assertTrue(db.studyNoteDao().getAllOnce().isEmpty())
        assertTrue(db.planDailyProgressDao().getAllOnce().isEmpty())
        assertTrue(repo.observeCheckIns().first().isEmpty())
        assertFalse(img.exists())
        assertEquals(0L, repo.observeTodaySeconds().first())
    }

    @Test
    fun aiSuggestionsBecomeAtMostSixClampedSevenDayPlans() = runBlocking {
        val minutes = listOf(5, 500, 10, 360, 45, 90, 60, 60)
        repo.importAiReviewSuggestions(minutes.mapIndexed { i, m -> ReviewSuggestion("s$i", "数学", m, "r") })
        val plans = db.studyPlanDao().getAllOnce().sortedBy { it.title }
        assertEquals((0..5).map { "s$it" }, plans.map { it.title })
        assertEquals(listOf(10, 360, 10, 360, 45, 90), plans.map { it.targetMinutesPerDay })
        assertTrue(plans.all { it.startEpochDay == today && it.endEpochDay == today + 6 })
        assertTrue(plans.all { "数学" in it.detail && "r" in it.detail })
    }
}
