package com.study.kaoyanbuddy.data.db.dao

/** 查询结果行：某天总秒数 */
data class DaySum(val day: Long, val totalSec: Long)
