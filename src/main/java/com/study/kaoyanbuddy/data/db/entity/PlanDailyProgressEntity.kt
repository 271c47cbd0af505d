package com.study.kaoyanbuddy.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/** 计划某天已确认完成；删除计划时级联删除。 */
@Entity(
    tableName = "plan_daily_progress",
    primaryKeys = ["planId", "day"],
    foreignKeys = [ForeignKey(entity = StudyPlanEntity::class, parentColumns = ["id"], childColumns = ["planId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("day")]
)
data class PlanDailyProgressEntity(
    val planId: Long,
    val day: Long,
    val completedAt: Long
)
