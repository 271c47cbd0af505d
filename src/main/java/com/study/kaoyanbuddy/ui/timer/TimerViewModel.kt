/*
 * Runs a study timer, either a stopwatch or a pomodoro countdown, and keeps all of its screen
 * state in one StateFlow. Collectors started in init copy preferences and study plans into that
 * state. The expected order of calls is startOrResume, then pauseForSave, then confirmSave or
 * discardSegment. Elapsed time is split into two parts: pausedBaseMs holds the banked time of
 * finished segments, and segmentStartMillis holds the wall-clock start of the running segment. A
 * ticking coroutine adds the two to refresh the display and the notification, and each save writes
 * one session to the repository before resetting everything.
 */
package com.study.kaoyanbuddy.ui.timer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.study.kaoyanbuddy.data.StudyRepository
import com.study.kaoyanbuddy.data.prefs.UserPreferences
import com.study.kaoyanbuddy.notify.TimerNotificationHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class TimerViewModel(
    application: Application,
    private val repository: StudyRepository,
    private val onDataChanged: () -> Unit = {},
) : AndroidViewModel(application) {
    private val notifications = TimerNotificationHelper(application.applicationContext)
    private val userPreferences = UserPreferences(application.applicationContext)
    private val _state = MutableStateFlow(TimerUiState())
    val state: StateFlow<TimerUiState> = _state.asStateFlow()

    /** 本段已累计的学习毫秒（不含当前这一段正在运行的时间） */
    private var pausedBaseMs = 0L
    // The single ticking loop; any earlier one is cancelled before a new one starts, so time is
    // never added twice.
    private var tickJob: Job? = null

    init {
        viewModelScope.launch {
            userPreferences.islandStyleTimer.collect { enabled ->
                _state.update { it.copy(useIslandChannel = enabled) }
                // Re-syncs at once so a style change reaches the notification even between ticks.
                syncNotification()
            }
        }
        viewModelScope.launch {
            userPreferences.customSubjectTags.collect { tags ->
                _state.update { it.copy(customSubjectTags = tags) }
            }
        }
        viewModelScope.launch {
            repository.observePlans().collect { plans ->
                _state.update { cur ->
                    val pid = cur.selectedPlanId
                    // Clears the selection when the selected plan disappears from the emitted
                    // list, for example after that plan is deleted.
                    val keep = pid != null && plans.any { it.id == pid }
                    cur.copy(plans = plans, selectedPlanId = if (keep) pid else null)
                }
            }
        }
    }

    fun setSubject(tag: String) {
        _state.update { it.copy(subjectTag = tag) }
    }

    fun addCustomTag(tag: String) {
        val t = tag.trim()
        if (t.isEmpty()) return
        viewModelScope.launch {
            val current = userPreferences.customSubjectTags.first()
            // A tag that already exists among custom or default subjects is not stored again, and
            // a message is shown instead.
            if (current.contains(t) || defaultSubjects.contains(t)) {
                _state.update { it.copy(saveMessage = "「$t」已在标签里") }
                return@launch
            }
            userPreferences.setCustomSubjectTags(current + t)
            // A newly added tag also becomes the current subject.
            _state.update { it.copy(subjectTag = t) }
        }
    }

    fun removeCustomTag(tag: String) {
        viewModelScope.launch {
            val current = userPreferences.customSubjectTags.first()
            if (!current.contains(tag)) return@launch
            userPreferences.setCustomSubjectTags(current - tag)
            // If the removed tag was selected, the subject falls back to the first default
            // subject.
            if (_state.value.subjectTag == tag) {
                _state.update { it.copy(subjectTag = defaultSubjects.first()) }
            }
        }
    }

    fun setPlan(id: Long?) {
        _state.update { it.copy(selectedPlanId = id) }
    }

    fun updateSummary(text: String) {
        _state.update { it.copy(summaryDraft = text) }
    }

    fun setMode(mode: TimerMode) {
        // Mode can only change while idle with nothing accumulated, so the countdown target never
        // shifts during a session.
        if (_state.value.running || _state.value.displayedElapsedMs > 0L) return
        _state.update { it.copy(mode = mode) }
        syncNotification()
    }

    fun setPomodoroMinutes(minutes: Int) {
        if (_state.value.running || _state.value.displayedElapsedMs > 0L) return
        // Values outside pomodoroOptions are ignored.
        if (minutes !in pomodoroOptions) return
        _state.update { it.copy(pomodoroMinutes = minutes) }
    }

    fun startOrResume() {
        if (_state.value.running) return
        // Each resume opens a new segment at the current time; earlier time is already banked in
        // pausedBaseMs.
        val t0 = System.currentTimeMillis()
        _state.update {
            it.copy(running = true, segmentStartMillis = t0)
        }
        tickJob?.cancel()
        tickJob = viewModelScope.launch {
            while (isActive) {
                val seg = _state.value.segmentStartMillis
                if (seg != null) {
                    // Example: 60,000 ms banked plus a segment started 30,000 ms ago gives 90,000
                    // ms shown.
                    val elapsed = pausedBaseMs + (System.currentTimeMillis() - seg)
                    val target = _state.value.pomodoroMinutes * 60_000L
                    if (_state.value.mode == TimerMode.POMODORO && elapsed >= target) {
                        // Clamps to exactly the target. With 25 minutes this is 1,500,000 ms, even
                        // if the tick overshot by up to 900 ms.
                        pausedBaseMs = target
                        _state.update {
                            it.copy(
                                running = false,
                                segmentStartMillis = null,
                                displayedElapsedMs = target,
                            )
                        }
                        finishPomodoro()
                        break
                    }
                    _state.update { it.copy(displayedElapsedMs = elapsed) }
                    syncNotification()
                }
                // Elapsed time is recomputed from the clock on every pass, so delay drift never
                // accumulates.
                delay(900L)
            }
        }
        syncNotification()
    }

    fun pauseForSave() {
        // Acts only while a segment is running. It banks that segment's length and freezes the
        // display.
        val seg = _state.value.segmentStartMillis ?: return
        if (!_state.value.running) return
        tickJob?.cancel()
        pausedBaseMs += System.currentTimeMillis() - seg
        _state.update {
            it.copy(
                running = false,
                segmentStartMillis = null,
                displayedElapsedMs = pausedBaseMs,
            )
        }
        syncNotification()
    }

    fun confirmSave() {
        // Only banked time counts here, so a segment still running is not included until
        // pauseForSave runs.
        val duration = pausedBaseMs
        if (duration < 1_000L) {
            _state.update { it.copy(saveMessage = "时长太短，再多学一会儿吧") }
            return
        }
        val endMs = System.currentTimeMillis()
        // The start is back-dated from now by the banked duration, so time spent paused is not
        // part of the stored span.
        val startMs = endMs - duration
        viewModelScope.launch {
            repository.saveSession(
                planId = _state.value.selectedPlanId,
                subjectTag = _state.value.subjectTag,
                startMillis = startMs,
                endMillis = endMs,
                summary = _state.value.summaryDraft.trim().ifBlank { "（未填写内容）" },
            )
            resetAfterSave()
            _state.update { it.copy(saveMessage = "已记录本次学习") }
            onDataChanged()
        }
    }

    // Called from inside the tick loop. The save is launched on viewModelScope, so it runs in its
    // own coroutine, apart from the loop being cancelled.
    private fun finishPomodoro() {
        tickJob?.cancel()
        notifications.dismiss()
        val duration = pausedBaseMs
        // Under one second nothing is written, though the notification is still dismissed.
        if (duration < 1_000L) return
        val endMs = System.currentTimeMillis()
        val startMs = endMs - duration
        viewModelScope.launch {
            repository.saveSession(
                planId = _state.value.selectedPlanId,
                subjectTag = _state.value.subjectTag,
                startMillis = startMs,
                endMillis = endMs,
                summary = _state.value.summaryDraft.trim().ifBlank { "番茄专注" },
            )
            resetAfterSave()
            _state.update { it.copy(saveMessage = "番茄钟完成，已记录本次学习") }
            onDataChanged()
        }
    }

    // Resets the timer without writing a session.
    fun discardSegment() {
        tickJob?.cancel()
        pausedBaseMs = 0L
        notifications.dismiss()
        _state.update {
            it.copy(
                running = false,
                segmentStartMillis = null,
                displayedElapsedMs = 0L,
                summaryDraft = "",
                saveMessage = "已放弃本次计时",
            )
        }
    }

    // Shared reset after both manual and pomodoro saves; it leaves saveMessage for the caller to
    // set.
    private fun resetAfterSave() {
        tickJob?.cancel()
        pausedBaseMs = 0L
        notifications.dismiss()
        _state.update {
            it.copy(
                running = false,
                segmentStartMillis = null,
                displayedElapsedMs = 0L,
                summaryDraft = "",
            )
        }
    }

    // Meant to be called once the message has been shown, so it does not appear again.
    fun consumeSaveMessage() {
        _state.update { it.copy(saveMessage = null) }
    }

    private fun syncNotification() {
        val s = _state.value
        // Remaining pomodoro time, floored at zero. For example, 25 minutes with 600,000 ms
        // elapsed leaves 900,000 ms. Stopwatch mode sends null.
        val countdown = if (s.mode == TimerMode.POMODORO) {
            (s.pomodoroMinutes * 60_000L - s.displayedElapsedMs).coerceAtLeast(0L)
        } else {
            null
        }
        notifications.update(
            running = s.running,
            elapsedMs = s.displayedElapsedMs,
            subjectTag = s.subjectTag,
            asIsland = s.useIslandChannel && s.running,
            countdownMs = countdown,
        )
    }

    override fun onCleared() {
        // Removes the notification when the ViewModel is destroyed.
        notifications.dismiss()
        super.onCleared()
    }
}
