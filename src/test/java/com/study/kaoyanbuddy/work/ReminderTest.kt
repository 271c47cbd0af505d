package com.study.kaoyanbuddy.work

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.study.kaoyanbuddy.KaoyanApp
import com.study.kaoyanbuddy.notify.StudyNotificationChannels
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app = ApplicationProvider.getApplicationContext<KaoyanApp>()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun nextAlarmAt(): LocalTime? = alarms.peekNextScheduledAlarm()?.triggerAtTime?.let {
        assertTrue(it - System.currentTimeMillis() in 1..90_000_000)
        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalTime()
    }

    @After
    fun restoreDefaults() = runBlocking { app.userPreferences.setReminderEnabled(true); app.userPreferences.setReminderTime(20, 0) }

    @Test
    fun schedulesAtSetTimeNotifiesReschedulesAndCancels() = runBlocking {
        app.applicationScope.coroutineContext[Job]!!.children.toList().joinAll()
        app.userPreferences.setReminderEnabled(true)
        app.userPreferences.setReminderTime(6, 15)
        ReminderScheduler.scheduleNext(app)
        assertEquals(LocalTime.of(6, 15), nextAlarmAt())

        app.userPreferences.setReminderTime(21, 45)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        withTimeout(10_000) {
            while (nextAlarmAt() != LocalTime.of(21, 45)) { shadowOf(Looper.getMainLooper()).idle(); delay(20) }
        }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(StudyNotificationChannels.CHANNEL_REMINDER, posted.channelId)
        assertEquals("每日学习提醒", posted.extras.getString(Notification.EXTRA_TITLE))

        app.userPreferences.setReminderEnabled(false)
        ReminderScheduler.scheduleNext(app)
        assertNull(nextAlarmAt())
    }
}
