/*
 * Checks that the full widget and the mini widget show today's study time, the streak and the exam
 * countdown, and that a check-in from the widget updates both. The test binds widget ids 1 and 2
 * to the two providers. It seeds a 90-minute session from today and an exam day 10 days away, then
 * asks the app to refresh the widgets. Because views update asynchronously, awaitViews polls the
 * rendered RemoteViews while idling the main looper.
 */
package com.study.kaoyanbuddy.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.study.kaoyanbuddy.KaoyanApp
import com.study.kaoyanbuddy.R
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = ApplicationProvider.getApplicationContext<KaoyanApp>()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Returns null while the widget or view is not rendered yet, so a polling condition just stays
     * false.
     */
    private fun text(widget: Int, id: Int) = widgets.getViewFor(widget)?.findViewById<TextView>(id)?.text?.toString()
    /**
     * Reads only widget 1, and throws if its view or the id is missing.
     */
    private fun visibility(id: Int) = widgets.getViewFor(1)!!.findViewById<View>(id)!!.visibility

    /**
     * Idles the main looper and waits 20 ms between checks. After 10 seconds withTimeout throws
     * and fails the test.
     */
    private suspend fun awaitViews(condition: () -> Boolean) = withTimeout(10_000) {
        while (!condition()) { shadowOf(Looper.getMainLooper()).idle(); delay(20) }
    }

    @After
    fun clearExamDay() = runBlocking { app.userPreferences.clearExamDay() }

    @Test
    fun widgetsShowTodayStreakExamAndQuickCheckIn() = runBlocking {
        // Robolectric also hands an explicit broadcast to other receivers whose filter takes its action.
        shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is AppWidgetProvider }.forEach { it.intentFilter = IntentFilter() }
        app.repository.wipeAllData()
        val today = LocalDate.now()
        // An exam 10 days from today must show as "距离考研 10 天".
        app.userPreferences.setExamEpochDay(today.toEpochDay() + 10)
        // Starts one minute after local midnight. The 5,400,000 ms session is 90 minutes, shown as
        // "1小时30分", and stays within today.
        val start = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 60_000
        app.repository.saveSession(null, "数学", start, start + 5_400_000, null)
        widgets.bindAppWidgetId(1, ComponentName(app, StudyWidgetProvider::class.java))
        widgets.bindAppWidgetId(2, ComponentName(app, MiniWidgetProvider::class.java))

        app.notifyWidgetsUpdated()
        awaitViews { text(1, R.id.widget_title) == "今日已学 1小时30分" && text(2, R.id.mini_today) == "1小时30分" }
        // No check-in has happened yet, so both streaks show 0 days, and only the check-in button
        // is visible.
        assertEquals("连续打卡 0 天", text(1, R.id.widget_sub))
        assertEquals("距离考研 10 天", text(1, R.id.widget_exam))
        assertEquals("连续 0 天", text(2, R.id.mini_streak))
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(visibility(R.id.widget_btn_checkin), visibility(R.id.widget_btn_checkin_done)))

        // Clicking the widget's check-in button must record today's check-in and move both widgets
        // to a 1-day streak.
        widgets.getViewFor(1)!!.findViewById<View>(R.id.widget_btn_checkin)!!.performClick()
        awaitViews { text(1, R.id.widget_sub) == "连续打卡 1 天" && text(2, R.id.mini_streak) == "已打卡 · 连续 1 天" }
        assertTrue(app.repository.hasCheckInToday())
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(visibility(R.id.widget_btn_checkin), visibility(R.id.widget_btn_checkin_done)))
    }
}
