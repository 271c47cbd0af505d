/*
 * Renders the home-screen study widget: each update first pushes a loading layout, then a
 * background coroutine reads the day's summary from the repository and the exam date from
 * preferences, and replaces the layout with real figures. The refresh and the quick check-in
 * broadcast both call goAsync, and each calls pending.finish in a finally block so the broadcast
 * is released on success or failure. A quick check-in writes through the repository and then calls
 * requestUpdateAll, which sends update broadcasts that lead back into onUpdate. buildViews turns a
 * summary into RemoteViews and wires all three click targets.
 */
package com.study.kaoyanbuddy.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.study.kaoyanbuddy.MainActivity
import com.study.kaoyanbuddy.R
import com.study.kaoyanbuddy.data.StudyRepository
import com.study.kaoyanbuddy.data.WidgetSummary
import com.study.kaoyanbuddy.data.db.KaoyanDatabase
import com.study.kaoyanbuddy.data.prefs.UserPreferences
import com.study.kaoyanbuddy.util.formatDurationShort
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 桌面主看板小组件：今日已学、连续打卡、考研倒计时，点击整体进入应用。
 */
class StudyWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // An empty id array means there is nothing to draw, so this returns before goAsync is
        // called.
        if (appWidgetIds.isEmpty()) return
        // 先用占位立即刷新，再异步加载数据覆盖之，避免空白闪烁。
        renderPlaceholder(context, appWidgetManager, appWidgetIds)
        // Passing the given ids refreshes only these instances rather than every placed widget.
        scheduleRefresh(context, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // A null id array makes scheduleRefresh look up every placed instance of this provider
        // itself.
        scheduleRefresh(context, null)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The super call dispatches the standard widget broadcasts, which is how update broadcasts
        // reach onUpdate; the when block only adds the custom check-in action.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_QUICK_CHECKIN -> {
                val app = context.applicationContext
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        val db = KaoyanDatabase.get(app)
                        StudyRepository(db, app).checkInToday()
                        // The refresh after the write lets buildViews swap the check-in button for
                        // the done button, because it chooses between them by checkedInToday.
                        requestUpdateAll(app)
                    } catch (_: Exception) {
                        // 打卡失败时保持原样，不让异常终止进程
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
    }

    private fun renderPlaceholder(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        // A null summary selects the loading texts and keeps the check-in button visible, because
        // null?.checkedInToday is not true.
        val views = buildViews(context, summary = null, examDays = null)
        for (id in ids) mgr.updateAppWidget(id, views)
    }

    private fun scheduleRefresh(context: Context, ids: IntArray?) {
        val app = context.applicationContext
        // The id array is captured in the coroutine, and the placeholder drawn earlier stays on
        // screen until this finishes or fails.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val db = KaoyanDatabase.get(app)
                val repo = StudyRepository(db, app)
                val summary = repo.widgetSummary()
                // first() reads the current value of the preference flow and stops collecting.
                val examDate = UserPreferences(app).examEpochDay.first()
                // A value of 0 or less leaves days null, which hides the countdown; for example,
                // exam day 20000 and today 19900 give 100, shown as 距离考研 100 天.
                val days = if (examDate > 0) {
                    (examDate - LocalDate.now().toEpochDay()).toInt()
                } else null
                val views = buildViews(app, summary, days)
                val mgr = AppWidgetManager.getInstance(app)
                // With no ids passed in, every instance of this provider is fetched from the
                // manager.
                val target = ids ?: mgr.getAppWidgetIds(ComponentName(app, StudyWidgetProvider::class.java))
                for (id in target) mgr.updateAppWidget(id, views)
            } catch (_: Exception) {
                // 忽略，保留占位即可
            } finally {
                pending.finish()
            }
        }
    }

    private fun buildViews(
        context: Context,
        summary: WidgetSummary?,
        examDays: Int?
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_study)
        if (summary == null) {
            views.setTextViewText(R.id.widget_title, "笃志本本")
            views.setTextViewText(R.id.widget_sub, "正在加载…")
            views.setViewVisibility(R.id.widget_exam, View.GONE)
        } else {
            views.setTextViewText(R.id.widget_title, "今日已学 ${formatDurationShort(summary.todaySeconds)}")
            views.setTextViewText(R.id.widget_sub, "连续打卡 ${summary.streakDays} 天")
            if (examDays != null) {
                // A count of zero or below, meaning the exam is today or has passed, shows 考试日已到
                // instead of a number.
                val text = if (examDays > 0) "距离考研 $examDays 天" else "考试日已到"
                views.setTextViewText(R.id.widget_exam, text)
                views.setViewVisibility(R.id.widget_exam, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.widget_exam, View.GONE)
            }
        }

        // Each PendingIntent here has its own request code; FLAG_UPDATE_CURRENT replaces the
        // stored intent when the view is rebuilt, and FLAG_IMMUTABLE blocks the sender from
        // altering it.
        val openMainPi = PendingIntent.getActivity(
            context,
            REQ_OPEN,
            openMainIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, openMainPi)

        if (summary?.checkedInToday == true) {
            views.setViewVisibility(R.id.widget_btn_checkin, View.GONE)
            views.setViewVisibility(R.id.widget_btn_checkin_done, View.VISIBLE)
            // Once checked in today, the done button opens the app instead of checking in again.
            views.setOnClickPendingIntent(R.id.widget_btn_checkin_done, openMainPi)
        } else {
            views.setViewVisibility(R.id.widget_btn_checkin, View.VISIBLE)
            views.setViewVisibility(R.id.widget_btn_checkin_done, View.GONE)
            // This explicit broadcast to this class is handled by the ACTION_QUICK_CHECKIN branch
            // in onReceive.
            val quickIntent = Intent(context, StudyWidgetProvider::class.java).apply {
                action = ACTION_QUICK_CHECKIN
            }
            val quickPi = PendingIntent.getBroadcast(
                context, REQ_CHECKIN, quickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_btn_checkin, quickPi)
        }

        // This intent differs from openMainIntent only by the extra; extras do not tell
        // PendingIntents apart, so the distinct REQ_FOCUS code keeps it from replacing the open
        // intent.
        val focusIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_LAUNCH_TIMER, true)
        }
        val focusPi = PendingIntent.getActivity(
            context, REQ_FOCUS, focusIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_btn_focus, focusPi)
        return views
    }

    private fun openMainIntent(context: Context) =
        Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

    companion object {
        private const val REQ_OPEN = 1100
        private const val REQ_CHECKIN = 1101
        private const val REQ_FOCUS = 1102

        const val ACTION_OPEN_TIMER =
            "com.study.kaoyanbuddy.widget.ACTION_OPEN_TIMER"

        const val ACTION_QUICK_CHECKIN =
            "com.study.kaoyanbuddy.widget.ACTION_QUICK_CHECKIN"

        const val EXTRA_LAUNCH_TIMER = "extra_launch_timer"

        /** 供外部手动触发两个小组件刷新。 */
        fun requestUpdateAll(context: Context) {
            val app = context.applicationContext
            val mgr = AppWidgetManager.getInstance(app)
            // The list holds both widget classes, so one call refreshes both.
            val providers = listOf(StudyWidgetProvider::class.java, MiniWidgetProvider::class.java)
            for (p in providers) {
                val cn = ComponentName(app, p)
                val ids = mgr.getAppWidgetIds(cn)
                // Providers with no placed instance are skipped, and no broadcast is sent for
                // them.
                if (ids.isNotEmpty()) {
                    val intent = Intent(app, p).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    }
                    // Each broadcast reaches that provider's onReceive, which routes
                    // ACTION_APPWIDGET_UPDATE with these ids to onUpdate.
                    app.sendBroadcast(intent)
                }
            }
        }
    }
}
