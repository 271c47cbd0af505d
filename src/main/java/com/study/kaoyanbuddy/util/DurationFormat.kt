package com.study.kaoyanbuddy.util

/**
 * 简短时长文字：3900 → "1小时5分"，720 → "12分"，30 → "30秒"。
 * Under a minute shows seconds; whole hours drop the minutes ("2小时").
 */
fun formatDurationShort(seconds: Long): String {
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    return when {
        h > 0 && m > 0 -> "${h}小时${m}分"
        h > 0 -> "${h}小时"
        m > 0 -> "${m}分"
        else -> "${seconds}秒"
    }
}
