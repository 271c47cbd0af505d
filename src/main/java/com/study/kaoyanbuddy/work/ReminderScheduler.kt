package com.study.kaoyanbuddy.work

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.study.kaoyanbuddy.data.prefs.UserPreferences
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.first

/**
 * 每日提醒的闹钟：按偏好里的时间安排下一次，关闭时取消。
 */
object ReminderScheduler {
    private const val REQ_REMINDER = 2200

    /** 安排下一次提醒（今天该时刻已过则为明天）；提醒关闭时改为取消。 */
    suspend fun scheduleNext(context: Context) {
        val app = context.applicationContext
        val prefs = UserPreferences(app)
        if (!prefs.reminderEnabled.first()) {
            cancel(app)
            return
        }
        val now = ZonedDateTime.now()
        var next = now
            .withHour(prefs.reminderHour.first())
            .withMinute(prefs.reminderMinute.first())
            .withSecond(0)
            .withNano(0)
        if (!next.isAfter(now)) next = next.plusDays(1)
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Inexact, so no exact-alarm permission is needed; it may fire a little late.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.toInstant().toEpochMilli(), pendingIntent(app))
    }

    fun cancel(context: Context) {
        val app = context.applicationContext
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarms.cancel(pendingIntent(app))
    }

    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQ_REMINDER,
            Intent(context, ReminderReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
