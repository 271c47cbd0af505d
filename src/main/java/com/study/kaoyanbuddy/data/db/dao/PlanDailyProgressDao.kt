/*
 * Records which plans were confirmed done on which days, with each row addressed by a plan id and
 * a day. The Flows report the plan ids done on a given day and each plan's completed-day count.
 * get, insert and delete each work on a single plan-day pair.
 */
package com.study.kaoyanbuddy.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.study.kaoyanbuddy.data.db.entity.PlanDailyProgressEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PlanDailyProgressDao {
    /**
     * Re-emits whenever plan_daily_progress changes, so a day's list updates after each insert or
     * delete.
     */
    @Query("SELECT planId FROM plan_daily_progress WHERE day = :day")
    fun observePlanIdsForDay(day: Long): Flow<List<Long>>

    /** 某计划已确认完成的天数 */
    @Query("SELECT COUNT(*) FROM plan_daily_progress WHERE planId = :planId")
    fun observeCompletedDaysFor(planId: Long): Flow<Int>

    @Query("SELECT * FROM plan_daily_progress WHERE planId = :planId AND day = :day LIMIT 1")
    suspend fun get(planId: Long, day: Long): PlanDailyProgressEntity?

    /** 同一天重复确认：冲突直接忽略 */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: PlanDailyProgressEntity)

    /**
     * Deleting a plan-day pair that has no row changes nothing.
     */
    @Query("DELETE FROM plan_daily_progress WHERE planId = :planId AND day = :day")
    suspend fun delete(planId: Long, day: Long)

    @Query("SELECT * FROM plan_daily_progress")
    suspend fun getAllOnce(): List<PlanDailyProgressEntity>

    /**
     * One-shot form of observeCompletedDaysFor, using the same COUNT; it returns 0 for a plan with
     * no rows.
     */
    @Query("SELECT COUNT(*) FROM plan_daily_progress WHERE planId = :planId")
    suspend fun completedDaysFor(planId: Long): Int
}
