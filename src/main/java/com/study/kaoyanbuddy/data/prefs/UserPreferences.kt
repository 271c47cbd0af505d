/*
 * Keeps user settings in a preferences DataStore and exposes each one as a Flow that emits again
 * whenever the stored preferences change. Each reader maps the whole snapshot to one value and
 * falls back to a fixed default when its key is absent. Each suspend setter runs a single edit,
 * and some setters clamp or clean their input first.
 */
package com.study.kaoyanbuddy.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class UserPreferences(private val context: Context) {

    /** 每日复习提醒：是否开启 */
    val reminderEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[KEY_REMINDER_ENABLED] ?: true }

    /** 提醒时间（24 小时制，小时） */
    val reminderHour: Flow<Int> = context.dataStore.data
        .map { it[KEY_REMINDER_HOUR] ?: 20 }

    /** 提醒时间（分钟） */
    val reminderMinute: Flow<Int> = context.dataStore.data
        .map { it[KEY_REMINDER_MINUTE] ?: 0 }

    /** 岛式计时样式开关，默认 true */
    val islandStyleTimer: Flow<Boolean> = context.dataStore.data
        .map { it[KEY_ISLAND_STYLE_TIMER] ?: true }

    /** 每日学习目标（分钟），默认 180 = 3 小时 */
    val dailyTargetMinutes: Flow<Int> = context.dataStore.data
        .map { it[KEY_DAILY_TARGET_MINUTES] ?: 180 }

    /** 目标日期（考试日，存 epochDay），未设置时为 -1 */
    val examEpochDay: Flow<Long> = context.dataStore.data
        .map { it[KEY_EXAM_EPOCH_DAY] ?: -1L }

    /** 用户自定义科目列表（管线分隔字符串存储，如 "计算机组成|计算机网络|数据结构"） */
    val customSubjectTags: Flow<List<String>> = context.dataStore.data
        .map {
            // When the key is absent, splitting "" gives one empty string, which the filter drops,
            // so the result is an empty list.
            val raw = it[KEY_CUSTOM_SUBJECT_TAGS] ?: ""
            // Blanks are dropped after trimming, so "a| |b " reads back as ["a", "b"].
            raw.split('|').map { s -> s.trim() }.filter { s -> s.isNotEmpty() }
        }

    suspend fun setReminderEnabled(enabled: Boolean) {
        context.dataStore.edit { it[KEY_REMINDER_ENABLED] = enabled }
    }

    suspend fun setReminderTime(hour: Int, minute: Int) {
        context.dataStore.edit {
            // Out-of-range input is clamped rather than rejected, so hour 25 is stored as 23 and
            // minute -5 as 0.
            it[KEY_REMINDER_HOUR] = hour.coerceIn(0, 23)
            it[KEY_REMINDER_MINUTE] = minute.coerceIn(0, 59)
        }
    }

    suspend fun setIslandStyleTimer(enabled: Boolean) {
        context.dataStore.edit { it[KEY_ISLAND_STYLE_TIMER] = enabled }
    }

    suspend fun setDailyTargetMinutes(minutes: Int) {
        context.dataStore.edit {
            // Input is kept between 15 minutes and 16 hours, so 10 becomes 15 and 1000 becomes
            // 960.
            it[KEY_DAILY_TARGET_MINUTES] = minutes.coerceIn(15, 960)
        }
    }

    suspend fun setExamEpochDay(epochDay: Long) {
        context.dataStore.edit { it[KEY_EXAM_EPOCH_DAY] = epochDay }
    }

    suspend fun clearExamDay() {
        // Removing the key makes examEpochDay emit its -1 default again.
        context.dataStore.edit { it.remove(KEY_EXAM_EPOCH_DAY) }
    }

    suspend fun setCustomSubjectTags(tags: List<String>) {
        // For example, [" a", "a", ""] is stored as "a". An empty list is stored as "", which
        // reads back as an empty list.
        val cleaned = tags.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        context.dataStore.edit { it[KEY_CUSTOM_SUBJECT_TAGS] = cleaned.joinToString("|") }
    }

    /**
     * These strings are the names on disk, so renaming one orphans any value already saved under
     * it.
     */
    companion object {
        private val KEY_REMINDER_ENABLED = booleanPreferencesKey("reminder_enabled")
        private val KEY_REMINDER_HOUR = intPreferencesKey("reminder_hour")
        private val KEY_REMINDER_MINUTE = intPreferencesKey("reminder_minute")
        private val KEY_ISLAND_STYLE_TIMER = booleanPreferencesKey("island_style_timer")
        private val KEY_DAILY_TARGET_MINUTES = intPreferencesKey("daily_target_minutes")
        private val KEY_EXAM_EPOCH_DAY = longPreferencesKey("exam_epoch_day")
        private val KEY_CUSTOM_SUBJECT_TAGS = stringPreferencesKey("custom_subject_tags")
    }
}
