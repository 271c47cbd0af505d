package com.study.kaoyanbuddy.ui.timer

import com.study.kaoyanbuddy.data.db.entity.StudyPlanEntity

/** 计时方式：正计时或番茄钟。 */
enum class TimerMode { STOPWATCH, POMODORO }

/** 默认科目标签。 */
val defaultSubjects: List<String> = listOf("数学", "英语", "政治", "专业课")

/** 番茄钟可选时长（分钟）。 */
val pomodoroOptions: List<Int> = listOf(15, 25, 45, 60)

/**
 * 计时页 UI 状态。
 */
data class TimerUiState(
    val mode: TimerMode = TimerMode.STOPWATCH,
    val pomodoroMinutes: Int = 25,
    val running: Boolean = false,
    val segmentStartMillis: Long? = null,
    val displayedElapsedMs: Long = 0L,
    val subjectTag: String = defaultSubjects.first(),
    val customSubjectTags: List<String> = emptyList(),
    val plans: List<StudyPlanEntity> = emptyList(),
    val selectedPlanId: Long? = null,
    val summaryDraft: String = "",
    val saveMessage: String? = null,
    val useIslandChannel: Boolean = true,
)
