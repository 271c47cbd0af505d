/*
 * Holds the home screen's UI state in one StateFlow and keeps it in step with the repository and
 * user preferences. The init block starts collectors for today's seconds, plans, today's plan
 * completions, the daily target and the exam date. Every plan-related change goes through
 * refreshPlans, which rebuilds the plan list with progress. refreshMeta, checkIn and
 * togglePlanToday each launch a coroutine that calls the repository and copies the results into
 * the state. checkIn calls onDataChanged only after a successful check-in, while togglePlanToday
 * calls it every time.
 */
package com.study.kaoyanbuddy.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.study.kaoyanbuddy.data.StudyRepository
import com.study.kaoyanbuddy.data.prefs.UserPreferences
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    application: Application,
    private val repository: StudyRepository,
    private val onDataChanged: () -> Unit = {},
) : AndroidViewModel(application) {
    private val prefs = UserPreferences(application)

    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            repository.observeTodaySeconds().collect { sec ->
                _state.update { it.copy(todaySeconds = sec) }
            }
        }
        viewModelScope.launch {
            // Each emission only triggers a fresh read, so the emitted list itself is ignored.
            repository.observePlans().collect { refreshPlans() }
        }
        viewModelScope.launch {
            repository.observePlanIdsCompletedToday().collect { refreshPlans() }
        }
        viewModelScope.launch {
            prefs.dailyTargetMinutes.collect { m ->
                _state.update { it.copy(dailyTargetMinutes = m) }
            }
        }
        viewModelScope.launch {
            prefs.examEpochDay.collect { day ->
                // A non-positive epoch day means no exam date is set
                val left = if (day > 0L) (day - LocalDate.now().toEpochDay()).toInt() else null
                _state.update { it.copy(examDaysLeft = left) }
            }
        }
        refreshMeta()
    }

    fun refreshMeta() {
        viewModelScope.launch {
            // update reruns its block if the state changes in the meantime, so these repository
            // calls can run more than once per refresh.
            _state.update { s ->
                val streak = repository.streakDays()
                val checked = repository.hasCheckInToday()
                val bars = repository.last7DayBars()
                s.copy(
                    streak = streak,
                    checkedInToday = checked,
                    weekBars = bars,
                )
            }
            refreshPlans()
        }
    }

    private suspend fun refreshPlans() {
        // first() takes a single snapshot, so callers don't open a lasting subscription.
        val plans = repository.observePlans().first()
        val withProgress = plans.map { plan ->
            repository.planProgressDetail(plan)
        }
        _state.update { it.copy(plans = withProgress) }
    }

    fun checkIn(note: String = "") {
        viewModelScope.launch {
            val ok = repository.checkInToday(note)
            _state.update {
                // When the insert reports false, re-reading keeps checkedInToday true if a
                // check-in already exists.
                val checked = ok || repository.hasCheckInToday()
                val streak = repository.streakDays()
                it.copy(
                    streak = streak,
                    checkedInToday = checked,
                    snackbar = if (ok) "今日打卡成功，继续保持！" else "今天已经打卡过啦",
                )
            }
            if (ok) onDataChanged()
        }
    }

    fun togglePlanToday(planId: Long) {
        viewModelScope.launch {
            // The result is the new state: true means the plan is now marked complete for today.
            val nowOn = repository.togglePlanTodayCompleted(planId)
            _state.update {
                it.copy(
                    snackbar = if (nowOn) "今天这个计划完成了！" else "已撤销今日完成",
                )
            }
            refreshPlans()
            onDataChanged()
        }
    }

    // The UI calls this after showing the message, so it isn't shown again on the next state
    // emission.
    fun consumeSnackbar() {
        _state.update { it.copy(snackbar = null) }
    }
}
