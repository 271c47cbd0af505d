/*
 * Serves as the single data gateway for the study screens: it wraps the plan, check-in, session,
 * note and per-day plan progress DAOs and turns their raw rows into totals, streaks, chart series
 * and text summaries. Days are handled as epoch-day numbers from the system clock, and
 * `dayStartMillis` converts them to the local-midnight millis that session queries take. Note rows
 * and their image files are kept in step by calling NoteImageStore around note saves, deletes and
 * full wipes. The AI review pair works as a loop: `aiReviewSummary` builds a text digest, and
 * `importAiReviewSuggestions` turns the returned suggestions into new plans.
 */
package com.study.kaoyanbuddy.data

import android.content.Context

import com.study.kaoyanbuddy.ai.ReviewSuggestion
import com.study.kaoyanbuddy.data.db.KaoyanDatabase
import com.study.kaoyanbuddy.data.db.dao.DaySum
import com.study.kaoyanbuddy.data.db.dao.TagSum
import com.study.kaoyanbuddy.data.db.entity.CheckInEntity
import com.study.kaoyanbuddy.data.db.entity.PlanDailyProgressEntity
import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity
import com.study.kaoyanbuddy.data.db.entity.StudyPlanEntity
import com.study.kaoyanbuddy.data.db.entity.StudySessionEntity
import com.study.kaoyanbuddy.export.StudyExcelExporter

import java.io.OutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class StudyRepository(
    private val db: KaoyanDatabase,
    private val appContext: Context
) {
    private val plans = db.studyPlanDao()
    private val checkIns = db.checkInDao()
    private val sessions = db.studySessionDao()
    private val notes = db.studyNoteDao()
    private val planProgressDao = db.planDailyProgressDao()

    fun observePlans(): Flow<List<StudyPlanEntity>> = plans.observeActive()
    suspend fun getPlan(id: Long): StudyPlanEntity? = plans.getById(id)
    /**
     * An id of 0 marks a new plan, and the id from the insert is returned; any other id is updated
     * in place and echoed back, so callers always get the plan's id.
     */
    suspend fun savePlan(entity: StudyPlanEntity): Long {
        return if (entity.id == 0L) {
            plans.insert(entity)
        } else {
            plans.update(entity)
            entity.id
        }
    }
    suspend fun deletePlan(entity: StudyPlanEntity) = plans.delete(entity)

    fun observeTodaySeconds(): Flow<Long> {
        // The day is fixed when this method is called, so the returned flow keeps totalling that
        // same day until a caller asks for a new flow.
        val today = LocalDate.now().toEpochDay()
        return sessions.observeSecondsForDay(dayStartMillis(today)).map { it ?: 0L }
    }

    fun observeCheckIns(): Flow<List<CheckInEntity>> = checkIns.observeAll()

    fun observePlanIdsCompletedToday(): Flow<List<Long>> {
        val day = LocalDate.now().toEpochDay()
        return planProgressDao.observePlanIdsForDay(day)
    }

    suspend fun hasCheckInToday(): Boolean {
        val day = LocalDate.now().toEpochDay()
        return checkIns.getForDay(day) != null
    }

    /**
     * Returns false without writing when a check-in for today already exists, so each day has at
     * most one check-in from this path.
     */
    suspend fun checkInToday(note: String = ""): Boolean {
        val day = LocalDate.now().toEpochDay()
        if (checkIns.getForDay(day) != null) return false
        checkIns.insert(
            CheckInEntity(
                epochDay = day,
                note = note,
                createdAt = System.currentTimeMillis()
            )
        )
        return true
    }

    /**
     * Flips today's done mark for the plan and returns the new state: true when a row was just
     * added, false when one was removed.
     */
    suspend fun togglePlanTodayCompleted(planId: Long): Boolean {
        val day = LocalDate.now().toEpochDay()
        val existing = planProgressDao.get(planId, day)
        return if (existing == null) {
            planProgressDao.insert(PlanDailyProgressEntity(planId, day, System.currentTimeMillis()))
            true
        } else {
            planProgressDao.delete(planId, day)
            false
        }
    }

    suspend fun isPlanCompletedToday(planId: Long): Boolean {
        val day = LocalDate.now().toEpochDay()
        return planProgressDao.get(planId, day) != null
    }

    suspend fun saveSession(
        planId: Long?,
        subjectTag: String,
        startMillis: Long,
        endMillis: Long,
        summary: String?
    ) {
        // Whole seconds with a floor of 1, so a 500 ms session (start 1000, end 1500) is stored as
        // 1 second rather than 0.
        val secs = ((endMillis - startMillis) / 1000).coerceAtLeast(1)
        // The session is filed under the local day of its end time, so a session running past
        // midnight counts toward the later day.
        val day = Instant.ofEpochMilli(endMillis).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()
        sessions.insert(
            StudySessionEntity(
                planId = planId,
                subjectTag = subjectTag.ifBlank { "综合" },
                epochDay = day,
                startedAtMillis = startMillis,
                endedAtMillis = endMillis,
                durationSeconds = secs,
                learnedSummary = summary
            )
        )
    }

    suspend fun streakDays(): Int {
        val days = checkIns.allDaysDescending().toSet()
        return computeStreak(days)
    }

    suspend fun widgetSummary(): WidgetSummary {
        val today = LocalDate.now().toEpochDay()
        val sec = sessions.sumSecondsForDay(dayStartMillis(today))
        val ci = checkIns.getForDay(today) != null
        return WidgetSummary(sec, streakDays(), ci)
    }

    suspend fun planProgressDetail(plan: StudyPlanEntity): PlanProgress {
        val today = LocalDate.now().toEpochDay()
        // The range is inclusive of both ends, so start 100 and end 109 give 10 days; an end
        // before the start still gives 1, which keeps the ratio division safe.
        val totalDays = (plan.endEpochDay - plan.startEpochDay + 1L).toInt().coerceAtLeast(1)
        val completed = planProgressDao.completedDaysFor(plan.id)
        val todayDone = planProgressDao.get(plan.id, today) != null
        val todaySec = sessions.sumSecondsForPlanOnDay(plan.id, dayStartMillis(today))
        return PlanProgress(
            plan = plan,
            ratio = (completed.toFloat() / totalDays).coerceIn(0f, 1f),
            totalDays = totalDays,
            completedDays = completed,
            todayCompleted = todayDone,
            todayMinutes = (todaySec / 60).toInt()
        )
    }

    suspend fun last7DayBars(): List<DaySum> {
        val t = LocalDate.now().toEpochDay()
        val start = t - 6
        // The zone's current UTC offset in millis is handed to the DAO for grouping rows into
        // local days.
        val offset = ZoneId.systemDefault().rules.getOffset(Instant.now()).totalSeconds * 1000L
        val raw = sessions.sumsPerDay(dayStartMillis(start), dayStartMillis(t + 1) - 1, offset)
        // Each returned day value is read as millis and floor-divided by a day's length to get an
        // epoch day, the key used to fill the series below.
        val map = raw.associateBy { Math.floorDiv(it.day, DAY_MILLIS) }
        // Always yields seven entries, oldest first, with 0 seconds for days that have no
        // sessions.
        return (start..t).map { d -> DaySum(d, map[d]?.totalSec ?: 0L) }
    }

    suspend fun last30DayBySubject(): List<TagSum> {
        val t = LocalDate.now().toEpochDay()
        val start = t - 29
        // Covers 30 days, today included, from the first day's local midnight to one millisecond
        // before tomorrow's.
        return sessions.sumsBySubject(dayStartMillis(start), dayStartMillis(t + 1) - 1)
    }

    suspend fun weekTotalSeconds(): Long {
        val t = LocalDate.now().toEpochDay()
        // A null sum, which occurs when no sessions fall in the window, is reported as 0.
        return sessions.sumSecondsBetween(dayStartMillis(t - 6), dayStartMillis(t + 1) - 1) ?: 0L
    }

    fun observeNotes(): Flow<List<StudyNoteEntity>> = notes.observeAll()
    fun observeNotes(kind: String): Flow<List<StudyNoteEntity>> = notes.observeByKind(kind)
    suspend fun saveNote(entity: StudyNoteEntity, removedImageUris: List<String> = emptyList()): Long {
        val now = System.currentTimeMillis()
        // A new note gets both timestamps set to now; an existing note keeps its createdAt and
        // only has updatedAt refreshed.
        return if (entity.id == 0L) {
            notes.insert(entity.copy(createdAt = now, updatedAt = now))
        } else {
            notes.update(entity.copy(updatedAt = now))
            entity.id
        }.also {
            // Images the caller dropped are deleted only after the row is written; each delete
            // returns a Result that is not inspected, so a failed file delete does not undo or
            // fail the save.
            removedImageUris.forEach { uriText -> NoteImageStore.deleteIfManaged(uriText) }
        }
    }

    suspend fun deleteNote(entity: StudyNoteEntity) {
        // Every managed image listed on the note is deleted before the row itself.
        NoteImageStore.parseList(entity.imageUris).forEach { uriText ->
            NoteImageStore.deleteIfManaged(uriText)
        }
        notes.delete(entity)
    }
    suspend fun getNote(id: Long): StudyNoteEntity? = notes.getById(id)

    suspend fun aiReviewSummary(): String {
        // Archived plans are left out of the digest.
        val planList = plans.getAllOnce()
            .filterNot { it.isArchived }
        val notesList = notes.getAllOnce()
        val bars = last7DayBars().joinToString { "${it.day}:${it.totalSec / 60}分钟" }
        val subjects = last30DayBySubject().joinToString { "${it.tag}:${it.totalSec / 60}分钟" }
        val wrong = notesList.filter { it.kind == "WRONG" }
        // Tags of wrong-answer notes are split on '|', counted and ranked, keeping the 12 most
        // frequent; notes tagged "A|B" and "A" give "A(2), B(1)".
        val wrongTags = wrong.flatMap { it.knowledgeTags.split('|') }
            .filter { it.isNotBlank() }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .take(12)
            .joinToString { "${it.key}(${it.value})" }
        // Each plan calls `planProgressDetail`, so this runs one set of progress queries per
        // active plan.
        val plansText = planList.map { plan ->
            val p = planProgressDetail(plan)
            "${plan.title}:${p.completedDays}/${p.totalDays}天,每日${plan.targetMinutesPerDay}分钟"
        }.joinToString()
        return buildString {
            append("进行中计划：")
            append(plansText)
            append("\n近7日学习：")
            append(bars)
            append("\n近30日科目：")
            append(subjects)
            append("\n错题数量：")
            append(wrong.size)
            append("\n高频错题标签：")
            append(wrongTags)
        }
    }

    suspend fun importAiReviewSuggestions(items: List<ReviewSuggestion>) {
        val today = LocalDate.now().toEpochDay()
        // At most six suggestions become plans, each spanning today through today+6; minutes are
        // clamped so 5 becomes 10 and 400 becomes 360, and colors cycle through indexes 0 to 7.
        items.take(6).forEachIndexed { index, item ->
            savePlan(
                StudyPlanEntity(
                    title = item.title,
                    detail = "AI 7日复习建议 · ${item.subject}\n${item.reason}",
                    startEpochDay = today,
                    endEpochDay = today + 6,
                    targetMinutesPerDay = item.minutesPerDay.coerceIn(10, 360),
                    colorIndex = index % 8,
                    createdAtMillis = System.currentTimeMillis()
                )
            )
        }
    }

    suspend fun exportFullExcel(output: OutputStream) {
        // All sessions, plans (archived ones included) and notes are loaded in full and passed to
        // the exporter.
        StudyExcelExporter.export(
            output = output,
            sessions = sessions.getAllOnce(),
            plans = plans.getAllOnce(),
            notes = notes.getAllOnce()
        )
    }

    /**
     * Database rows are removed first and image files last; the Result of `clearAll` is not
     * checked.
     */
    suspend fun wipeAllData() {
        notes.deleteAll()
        sessions.deleteAll()
        plans.deleteAll()
        checkIns.deleteAll()
        NoteImageStore.clearAll(appContext)
    }

    /** The session DAO takes a day as the epoch millis of its local start. */
    private fun dayStartMillis(epochDay: Long): Long =
        LocalDate.ofEpochDay(epochDay).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private companion object {
        // Milliseconds in one 24-hour day, used to map DAO day values back to epoch days.
        const val DAY_MILLIS = 86_400_000L
    }
}


/** Computes streak (consecutive days including today, or yesterday if today is empty). */
private fun computeStreak(days: Set<Long>): Int {
    // Counts back from today when today has a check-in, otherwise from yesterday; with days {t,
    // t-1, t-2, t-4} it returns 3, and with only {t-1} it returns 1.
    if (days.isEmpty()) return 0
    val today = LocalDate.now().toEpochDay()
    var cursor = if (days.contains(today)) today else today - 1
    // Neither today nor yesterday checked in means the streak is already broken.
    if (!days.contains(cursor)) return 0
    var streak = 0
    while (days.contains(cursor)) {
        streak++
        cursor -= 1
    }
    return streak
}
