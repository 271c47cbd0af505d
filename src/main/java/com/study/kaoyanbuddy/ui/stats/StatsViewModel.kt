/*
 * Loads study statistics from the repository into a StateFlow for the stats screen. Construction
 * starts the first load. Each refresh sets loading, makes three repository calls in sequence, then
 * publishes all results with loading cleared.
 */
package com.study.kaoyanbuddy.ui.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.study.kaoyanbuddy.data.StudyRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StatsViewModel(private val repository: StudyRepository) : ViewModel() {
    private val _state = MutableStateFlow(StatsUiState())
    val state: StateFlow<StatsUiState> = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // Only loading changes here, so earlier figures stay in state while new ones load.
            _state.update { it.copy(loading = true) }
            val bars = repository.last7DayBars()
            val tags = repository.last30DayBySubject()
            val week = repository.weekTotalSeconds()
            // All results land in one update, with subject sums ordered by largest totalSec first.
            _state.update {
                it.copy(
                    bars = bars,
                    bySubject = tags.sortedByDescending { tag -> tag.totalSec },
                    weekTotalSeconds = week,
                    loading = false,
                )
            }
        }
    }
}
