/*
 * Holds the app-wide objects as lazy properties, so nothing is built until first use: the
 * repository creates the database first, and the AI repository creates both. onCreate registers
 * notification channels, then starts reminder scheduling on a scope with a SupervisorJob and the
 * Default dispatcher.
 */
package com.study.kaoyanbuddy

import android.app.Application
import com.study.kaoyanbuddy.ai.AiRepository
import com.study.kaoyanbuddy.data.StudyRepository
import com.study.kaoyanbuddy.data.db.KaoyanDatabase
import com.study.kaoyanbuddy.data.prefs.UserPreferences
import com.study.kaoyanbuddy.notify.StudyNotificationChannels
import com.study.kaoyanbuddy.widget.StudyWidgetProvider
import com.study.kaoyanbuddy.work.ReminderScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 应用级容器：持有仓库、数据库、偏好，
 * 以及应用生命周期内的协程作用域。通过 [Application] 取出后使用。
 */
class KaoyanApp : Application() {

    /** 应用生命周期内存活的协程作用域，用于后台任务（如重排提醒）。 */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** 数据库。 */
    val database: KaoyanDatabase by lazy { KaoyanDatabase.get(this) }

    /** 仓库。 */
    val repository: StudyRepository by lazy { StudyRepository(database, this) }

    /** 偏好。 */
    val userPreferences: UserPreferences by lazy { UserPreferences(this) }

    /** AI 仓库。 */
    val aiRepository: AiRepository by lazy { AiRepository(this, database, repository) }

    override fun onCreate() {
        super.onCreate()
        // 注册通知渠道，并按当前偏好重新安排提醒。
        StudyNotificationChannels.createAll(this)
        // The launch returns at once, so onCreate does not wait for scheduling. The SupervisorJob
        // keeps a failure in this child from cancelling the shared scope for later tasks.
        applicationScope.launch { ReminderScheduler.scheduleNext(this@KaoyanApp) }
    }

    /** 通知桌面小部件刷新。 */
    fun notifyWidgetsUpdated() = StudyWidgetProvider.requestUpdateAll(this)
}
