package com.study.kaoyanbuddy.ui.plans

import com.study.kaoyanbuddy.data.PlanProgress

/**
 * 计划页 UI 状态。message is shown once and then cleared through consumeMessage.
 */
data class PlansUiState(
    val plans: List<PlanProgress> = emptyList(),
    val message: String? = null,
    val isSaving: Boolean = false,
)
