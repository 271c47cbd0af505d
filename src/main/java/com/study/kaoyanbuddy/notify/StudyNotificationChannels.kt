package com.study.kaoyanbuddy.notify

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat

/**
 * 通知渠道：计时常驻（普通 / 岛式）与每日提醒。
 */
object StudyNotificationChannels {
    const val CHANNEL_TIMER = "timer"
    const val CHANNEL_TIMER_ISLAND = "timer_island"
    const val CHANNEL_REMINDER = "daily_reminder"

    /** 创建全部渠道；重复调用无副作用。 */
    fun createAll(context: Context) {
        val timer = NotificationChannelCompat.Builder(CHANNEL_TIMER, NotificationManagerCompat.IMPORTANCE_LOW)
            .setName("专注计时")
            .build()
        // High importance lets the system show it as a floating, island-like card; sound and
        // vibration stay off so the per-second updates are silent.
        val island = NotificationChannelCompat.Builder(CHANNEL_TIMER_ISLAND, NotificationManagerCompat.IMPORTANCE_HIGH)
            .setName("专注计时（岛式）")
            .setSound(null, null)
            .setVibrationEnabled(false)
            .build()
        val reminder = NotificationChannelCompat.Builder(CHANNEL_REMINDER, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName("每日提醒")
            .build()
        NotificationManagerCompat.from(context).createNotificationChannelsCompat(listOf(timer, island, reminder))
    }
}
