package com.study.kaoyanbuddy.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** 一次专注学习记录；时间为毫秒时间戳，时长为秒。 */
@Entity(tableName = "study_sessions")
data class StudySessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val planId: Long?,
    @ColumnInfo(name = "tag") val subjectTag: String,
    val epochDay: Long,
    @ColumnInfo(name = "startTime") val startedAtMillis: Long,
    @ColumnInfo(name = "endTime") val endedAtMillis: Long,
    @ColumnInfo(name = "durationSec") val durationSeconds: Long,
    val learnedSummary: String?
)
