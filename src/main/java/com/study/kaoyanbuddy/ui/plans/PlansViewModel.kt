/*
 * Holds the plan list state and turns user actions into repository writes. Two collectors started
 * in init re-run refresh whenever the plans or today's completions change, and refresh rebuilds
 * the progress list into the state flow. Saving, deleting and toggling each run in viewModelScope,
 * put a one-shot message into the state and then call onDataChanged.
 */
package com.study.kaoyanbuddy.ui.plans

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.study.kaoyanbuddy.data.StudyRepository
import com.study.kaoyanbuddy.data.db.entity.StudyPlanEntity

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlansViewModel(
    private val repository: StudyRepository,
    private val onDataChanged: () -> Unit = {},
) : ViewModel() {

    private val _state = MutableStateFlow(PlansUiState())
    private val refreshLock = Mutex()
    val state: StateFlow<PlansUiState> = _state.asStateFlow()

    // Each flow gets its own coroutine because collect suspends for as long as the flow runs, so a
    // single launch would never reach the second collect.
    init {
        viewModelScope.launch {
            repository.observePlans().collect { refresh() }
        }
        viewModelScope.launch {
            repository.observePlanIdsCompletedToday().collect { refresh() }
        }
    }

    // Re-reads the current plan list rather than using the emitted value, so a change in either
    // flow recomputes progress for every plan. The lock runs refreshes one at a time, so the last
    // one to finish has read the newest data.
    private suspend fun refresh() = refreshLock.withLock {
        val plans = repository.observePlans().first()
        val progress = plans.map { repository.planProgressDetail(it) }
        _state.update { it.copy(plans = progress) }
    }

    fun savePlan(
        id: Long,
        createdAtMillis: Long?,
        title: String,
        detail: String,
        startEpochDay: Long,
        totalDays: Int,
        targetMinutes: Int,
        colorIndex: Int,
    ) {
        // A blank title returns before anything is launched, so isSaving never changes and nothing
        // is written.
        if (title.isBlank()) {
            _state.update { it.copy(message = "请填写计划标题") }
            return
        }
        // For example, 0 days becomes 1 and 1000 days becomes 730.
        val days = totalDays.coerceIn(1, 730)
        // The end day is inclusive: a start of 100 with 7 days ends on day 106.
        val endDay = startEpochDay + days - 1
        viewModelScope.launch {
            _state.update { it.copy(isSaving = true) }
            // An id of 0 means a new plan, stamped with the current time. An existing plan keeps
            // its creation time, or uses the current time if that is null.
            val created = if (id == 0L) {
                System.currentTimeMillis()
            } else {
                createdAtMillis ?: System.currentTimeMillis()
            }
            // mod keeps the colour inside the palette even for negative input, so -1 becomes 7.
            repository.savePlan(
                StudyPlanEntity(
                    id = id,
                    title = title.trim(),
                    detail = detail.trim(),
                    startEpochDay = startEpochDay,
                    endEpochDay = endDay,
                    targetMinutesPerDay = targetMinutes.coerceAtLeast(1),
                    colorIndex = colorIndex.mod(planColorCount),
                    createdAtMillis = created,
                    isCompleted = false,
                ),
            )
            _state.update { it.copy(isSaving = false, message = "已保存") }
            onDataChanged()
        }
    }

    fun deletePlan(entity: StudyPlanEntity) {
        viewModelScope.launch {
            repository.deletePlan(entity)
            _state.update { it.copy(message = "已删除计划") }
            onDataChanged()
        }
    }

    fun toggleTodayCompleted(planId: Long) {
        viewModelScope.launch {
            // The repository returns whether the plan counts as done today after the toggle, and
            // that result picks the message.
            val isDone = repository.togglePlanTodayCompleted(planId)
            _state.update {
                it.copy(message = if (isDone) "今日完成 +1" else "已撤销今日完成")
            }
            onDataChanged()
        }
    }

    // Sets message to null after it has been shown.
    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }
}
