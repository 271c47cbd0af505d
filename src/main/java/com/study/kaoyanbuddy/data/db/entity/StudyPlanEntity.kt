package com.study.kaoyanbuddy.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 学习计划：起止日均含（epochDay），每日目标分钟数。 */
@Entity(tableName = "study_plans")
data class StudyPlanEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val detail: String,
    val startEpochDay: Long,
    val endEpochDay: Long,
    val targetMinutesPerDay: Int,
    val colorIndex: Int,
    val createdAtMillis: Long,
    val isCompleted: Boolean = false,
    val isArchived: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis()
)
