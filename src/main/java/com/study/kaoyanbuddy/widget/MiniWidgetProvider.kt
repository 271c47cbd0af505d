/*
 * Fills a compact home-screen widget with today's study time and a streak/check-in line. onUpdate
 * first pushes a placeholder synchronously, then keeps the broadcast open with goAsync while an IO
 * coroutine builds a repository, reads the widget summary and replaces every instance's views.
 * attachOpen adds the tap-to-open-MainActivity action to both the placeholder and the loaded
 * views.
 */
package com.study.kaoyanbuddy.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.study.kaoyanbuddy.MainActivity
import com.study.kaoyanbuddy.R
import com.study.kaoyanbuddy.data.StudyRepository
import com.study.kaoyanbuddy.data.db.KaoyanDatabase
import com.study.kaoyanbuddy.util.formatDurationShort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** 精简小组件：今日学习 + 连续/打卡 */
class MiniWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // With no widget instances there is nothing to draw, so neither the placeholder nor the
        // background load is started.
        if (appWidgetIds.isEmpty()) return

        // The placeholder goes out immediately so the widget shows content and stays tappable
        // while the async load runs.
        val placeholder = RemoteViews(context.packageName, R.layout.widget_study_mini)
        placeholder.setTextViewText(R.id.mini_today, "—")
        placeholder.setTextViewText(R.id.mini_streak, "加载中…")
        attachOpen(context, placeholder)
        appWidgetIds.forEach { id -> appWidgetManager.updateAppWidget(id, placeholder) }

        val app = context.applicationContext
        // goAsync keeps the broadcast alive after onUpdate returns; the finally block ends it on
        // both the success and the failure path.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val repo =
                    StudyRepository(
                        KaoyanDatabase.get(app),
                        app,
                    )
                val summary = repo.widgetSummary()
                val views = RemoteViews(app.packageName, R.layout.widget_study_mini)
                views.setTextViewText(
                    R.id.mini_today,
                    formatDurationShort(summary.todaySeconds),
                )
                // With streakDays 5, a checked-in day shows "已打卡 · 连续 5 天" and otherwise "连续 5 天".
                views.setTextViewText(
                    R.id.mini_streak,
                    if (summary.checkedInToday) {
                        "已打卡 · 连续 ${summary.streakDays} 天"
                    } else {
                        "连续 ${summary.streakDays} 天"
                    },
                )
                attachOpen(app, views)
                val mgr = AppWidgetManager.getInstance(app)
                // Ids are re-queried for this provider rather than reusing appWidgetIds, so every
                // current instance gets the loaded views.
                val ids =
                    mgr.getAppWidgetIds(
                        ComponentName(
                            app,
                            MiniWidgetProvider::class.java,
                        ),
                    )
                ids.forEach { id -> mgr.updateAppWidget(id, views) }
            } catch (_: Exception) {
                // 加载失败时保留占位内容
            } finally {
                pending.finish()
            }
        }
    }

    internal fun attachOpen(
        context: Context,
        views: RemoteViews,
    ) {
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The fixed request code 2200 with FLAG_UPDATE_CURRENT makes every call resolve to the
        // same PendingIntent, and FLAG_IMMUTABLE stops the widget host from altering it.
        val pi =
            PendingIntent.getActivity(
                context,
                2200,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        views.setOnClickPendingIntent(R.id.widget_root, pi)
    }
}
