package com.study.kaoyanbuddy.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** 每日打卡，每天（epochDay）至多一行。 */
@Entity(tableName = "check_ins", indices = [Index(value = ["day"], unique = true)])
data class CheckInEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "day") val epochDay: Long,
    val note: String,
    val createdAt: Long
)
