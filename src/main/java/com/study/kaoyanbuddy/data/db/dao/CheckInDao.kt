/*
 * Room access to daily check-in rows looked up by a day value. observeAll and allDaysDescending
 * both order rows newest day first.
 */
package com.study.kaoyanbuddy.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.study.kaoyanbuddy.data.db.entity.CheckInEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CheckInDao {
    @Query("SELECT * FROM check_ins ORDER BY day DESC")
    fun observeAll(): Flow<List<CheckInEntity>>

    @Query("SELECT * FROM check_ins WHERE day = :day LIMIT 1")
    suspend fun getForDay(day: Long): CheckInEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: CheckInEntity): Long // 返回 -1 表示该日已打卡

    /**
     * Returns only the day values, newest first, so the list can be walked back from the most
     * recent day.
     */
    @Query("SELECT day FROM check_ins ORDER BY day DESC")
    suspend fun allDaysDescending(): List<Long>

    @Query("DELETE FROM check_ins")
    suspend fun deleteAll()
}
