/*
 * Room access to study plans. Only observeActive hides completed plans, ordering the rest by last
 * update; getById and getAllOnce return plans whatever their isCompleted value.
 */
package com.study.kaoyanbuddy.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.study.kaoyanbuddy.data.db.entity.StudyPlanEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface StudyPlanDao {
    @Query("SELECT * FROM study_plans WHERE isCompleted = 0 ORDER BY updatedAt DESC")
    fun observeActive(): Flow<List<StudyPlanEntity>>

    @Query("SELECT * FROM study_plans WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): StudyPlanEntity?

    /** 保存计划；返回自增 id */
    @Insert
    suspend fun insert(entity: StudyPlanEntity): Long

    @Update
    suspend fun update(entity: StudyPlanEntity)

    @Delete
    suspend fun delete(entity: StudyPlanEntity)

    @Query("DELETE FROM study_plans")
    suspend fun deleteAll()

    @Query("SELECT * FROM study_plans")
    suspend fun getAllOnce(): List<StudyPlanEntity>
}
