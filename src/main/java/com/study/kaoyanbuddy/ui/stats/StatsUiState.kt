/*
 * Immutable stats screen state: weekly seconds, daily and per-subject sums; loading starts true
 * until data first arrives.
 */
package com.study.kaoyanbuddy.ui.stats

import com.study.kaoyanbuddy.data.db.dao.DaySum
import com.study.kaoyanbuddy.data.db.dao.TagSum

data class StatsUiState(
    val weekTotalSeconds: Long = 0L,
    val bars: List<DaySum> = emptyList(),
    val bySubject: List<TagSum> = emptyList(),
    val loading: Boolean = true,
)
