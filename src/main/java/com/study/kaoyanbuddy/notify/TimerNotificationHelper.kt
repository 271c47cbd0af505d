package com.study.kaoyanbuddy.notify

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.study.kaoyanbuddy.MainActivity
import com.study.kaoyanbuddy.util.formatClock
import com.study.kaoyanbuddy.widget.StudyWidgetProvider

/**
 * 计时常驻通知：运行中常驻，暂停后保留一条可划掉的通知；点按回到计时页。
 * 岛式用高优先级渠道、秒表类别与系统计时器，普通样式用低优先级渠道与文字时长。
 */
class TimerNotificationHelper(private val context: Context) {
    private val manager = NotificationManagerCompat.from(context)
    private var lastIsland: Boolean? = null

    fun update(running: Boolean, elapsedMs: Long, subjectTag: String, asIsland: Boolean, countdownMs: Long?) {
        // Nothing counted yet and not running: there is no session to show.
        if (!running && elapsedMs <= 0L) {
            dismiss()
            return
        }
        // A style switch moves the notification to the other channel, so the old one is removed.
        if (lastIsland != null && lastIsland != asIsland) manager.cancel(NOTIFICATION_ID)
        lastIsland = asIsland

        val clock = formatClock(countdownMs ?: elapsedMs)
        val title = when {
            !running -> "已暂停 · $subjectTag"
            countdownMs != null -> "番茄专注 · $subjectTag"
            else -> "正在学习 · $subjectTag"
        }
        val text = if (countdownMs != null) "剩余 $clock" else "已学习 $clock"
        val builder = NotificationCompat.Builder(
            context,
            if (asIsland) StudyNotificationChannels.CHANNEL_TIMER_ISLAND else StudyNotificationChannels.CHANNEL_TIMER,
        )
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(running)
            .setOnlyAlertOnce(true)
            .setContentIntent(openTimerIntent())
        if (asIsland) {
            val now = System.currentTimeMillis()
            builder
                .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setShowWhen(true)
                .setUsesChronometer(true)
                // The chronometer counts from `when`: the start for a stopwatch, the end for a countdown.
                .setWhen(if (countdownMs != null) now + countdownMs else now - elapsedMs)
                .setChronometerCountDown(countdownMs != null)
        } else {
            builder
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setShowWhen(false)
        }
        manager.notify(NOTIFICATION_ID, builder.build())
    }

    fun dismiss() {
        manager.cancel(NOTIFICATION_ID)
        lastIsland = null
    }

    private fun openTimerIntent(): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // SINGLE_TOP with CLEAR_TOP hands the intent to a running activity instead of
            // recreating it, so the timer keeps its state.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(StudyWidgetProvider.EXTRA_LAUNCH_TIMER, true)
        }
        return PendingIntent.getActivity(
            context,
            REQ_OPEN_TIMER,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private companion object {
        const val NOTIFICATION_ID = 2001
        const val REQ_OPEN_TIMER = 2100
    }
}
