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

/** 毫秒转 "mm:ss"，满一小时为 "h:mm:ss"。 */
fun formatClock(ms: Long): String {
    val total = ms / 1000
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}
