package com.study.kaoyanbuddy.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.study.kaoyanbuddy.data.db.entity.StudySessionEntity
import kotlinx.coroutines.flow.Flow

/**
 * Day windows are [day, day + 86,400,000 ms) and use startTime, so a session starting at 23:30
 * counts wholly to that day. sumsPerDay instead shifts startTime by the zone's offset and floors it
 * to a multiple of 86,400,000, so day / 86,400,000 is the local epoch day; e.g. at UTC+8,
 * 57,600,000 (local midnight starting day 1) → 86,400,000 (day 1).
 * sumSecondsBetween returns null on no rows; the COALESCE queries return 0.
 */
@Dao
interface StudySessionDao {
    /**
     * Sessions that ended most recently come first.
     */
    @Query("SELECT * FROM study_sessions ORDER BY endTime DESC")
    fun observeAll(): Flow<List<StudySessionEntity>>

    @Insert
    suspend fun insert(entity: StudySessionEntity): Long

    @Delete
    suspend fun delete(entity: StudySessionEntity)

    /** 给定日界起点(day)+24h 求当天累计秒数 */
    @Query("SELECT COALESCE(SUM(durationSec),0) FROM study_sessions WHERE startTime >= :day AND startTime < :day + 86400000")
    suspend fun sumSecondsForDay(day: Long): Long

    /** 响应式：某天累计秒数 */
    @Query("SELECT COALESCE(SUM(durationSec),0) FROM study_sessions WHERE startTime >= :day AND startTime < :day + 86400000")
    fun observeSecondsForDay(day: Long): Flow<Long>

    /** 某计划累计学习秒数 */
    @Query("SELECT COALESCE(SUM(durationSec),0) FROM study_sessions WHERE planId = :planId")
    suspend fun sumSecondsForPlan(planId: Long): Long

    /** 某计划某天累计学习秒数 */
    @Query("SELECT COALESCE(SUM(durationSec),0) FROM study_sessions WHERE planId = :planId AND startTime >= :day AND startTime < :day + 86400000")
    suspend fun sumSecondsForPlanOnDay(planId: Long, day: Long): Long

    /** 清空全部学习记录 */
    @Query("DELETE FROM study_sessions")
    suspend fun deleteAll()

    /**
     * Unfiltered one-shot snapshot of every session, not a Flow.
     */
    @Query("SELECT * FROM study_sessions")
    suspend fun getAllOnce(): List<StudySessionEntity>

    /** [start, endInclusive] 区间内的日总时长（按 startTime 所在本地日分组，offsetMillis 为时区偏移），升序 */
    @Query("SELECT ((startTime + :offsetMillis)/86400000)*86400000 AS day, SUM(durationSec) AS totalSec FROM study_sessions WHERE startTime BETWEEN :start AND :endInclusive GROUP BY day ORDER BY day")
    suspend fun sumsPerDay(start: Long, endInclusive: Long, offsetMillis: Long): List<DaySum>

    /** [start, endInclusive] 区间内按 tag 汇总，降序 */
    @Query("SELECT tag, SUM(durationSec) AS totalSec FROM study_sessions WHERE startTime BETWEEN :start AND :endInclusive GROUP BY tag ORDER BY totalSec DESC")
    suspend fun sumsBySubject(start: Long, endInclusive: Long): List<TagSum>

    /** [start, endInclusive] 区间内总秒数 */
    @Query("SELECT SUM(durationSec) FROM study_sessions WHERE startTime BETWEEN :start AND :endInclusive")
    suspend fun sumSecondsBetween(start: Long, endInclusive: Long): Long?
}
