package com.study.kaoyanbuddy.ui.home

import com.study.kaoyanbuddy.data.PlanProgress
import com.study.kaoyanbuddy.data.db.dao.DaySum

/**
 * 首页 UI 状态。
 */
data class HomeUiState(
    val todaySeconds: Long = 0L,
    val streak: Int = 0,
    val checkedInToday: Boolean = false,
    val plans: List<PlanProgress> = emptyList(),
    val weekBars: List<DaySum> = emptyList(),
    val dailyTargetMinutes: Int = 180,
    val examDaysLeft: Int? = null,
    val snackbar: String? = null,
)
