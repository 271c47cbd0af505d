package com.study.kaoyanbuddy.data

import com.study.kaoyanbuddy.data.db.entity.StudyPlanEntity

/**
 * UI-facing aggregate combining a plan with its derived progress numbers.
 */
data class PlanProgress(
    val plan: StudyPlanEntity,
    val ratio: Float,
    val totalDays: Int,
    val completedDays: Int,
    val todayCompleted: Boolean,
    val todayMinutes: Int
)
