package com.study.kaoyanbuddy.data

/** 桌面小组件摘要 —— 仅今日学习时长 / 连续打卡 / 今日是否已打卡 */
data class WidgetSummary(
    val todaySeconds: Long,
    val streakDays: Int,
    val checkedInToday: Boolean
)
