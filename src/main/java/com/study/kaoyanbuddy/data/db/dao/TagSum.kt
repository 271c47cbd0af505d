package com.study.kaoyanbuddy.data.db.dao

/** 查询结果行：学科标签 → 总秒数 */
data class TagSum(val tag: String, val totalSec: Long)
