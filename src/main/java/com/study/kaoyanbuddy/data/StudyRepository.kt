package com.study.kaoyanbuddy.data

import java.time.LocalDate

/** Computes streak (consecutive days including today, or yesterday if today is empty). */
private fun computeStreak(days: Set<Long>): Int {
    if (days.isEmpty()) return 0
    val today = LocalDate.now().toEpochDay()
    // An empty today still counts the run ending yesterday, e.g. yesterday plus the day before
    // gives 2.
    var cursor = if (days.contains(today)) today else today - 1
    if (!days.contains(cursor)) return 0
    var streak = 0
    while (days.contains(cursor)) {
        streak++
        cursor -= 1
    }
    return streak
}
