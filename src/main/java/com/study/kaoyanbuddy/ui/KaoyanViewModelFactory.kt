/*
 * Builds each screen's ViewModel by hand for ViewModelProvider, passing the KaoyanApp instance,
 * its StudyRepository and its aiRepository as each constructor needs. create matches the requested
 * class against a fixed list of types. The Home, Plans, Timer and Notebook models also receive a
 * callback that calls app.notifyWidgetsUpdated().
 */
package com.study.kaoyanbuddy.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.study.kaoyanbuddy.KaoyanApp
import com.study.kaoyanbuddy.data.StudyRepository
import com.study.kaoyanbuddy.ui.ai.AiConfigViewModel
import com.study.kaoyanbuddy.ui.ai.AiViewModel
import com.study.kaoyanbuddy.ui.home.HomeViewModel
import com.study.kaoyanbuddy.ui.notebook.NotebookViewModel
import com.study.kaoyanbuddy.ui.plans.PlansViewModel
import com.study.kaoyanbuddy.ui.settings.SettingsViewModel
import com.study.kaoyanbuddy.ui.stats.StatsViewModel
import com.study.kaoyanbuddy.ui.timer.TimerViewModel

/**
 * 手写 ViewModelFactory：按类型注入 Application 与 Repository。
 */
class KaoyanViewModelFactory(private val app: KaoyanApp) : ViewModelProvider.Factory {

    /**
     * This is a getter rather than a stored value, so each create call reads app.repository at
     * that moment.
     */
    private val repository: StudyRepository get() = app.repository

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Branches are tried in order, and the first class that modelClass is assignable from
        // wins. An unlisted class throws. The unchecked cast to T holds because each branch builds
        // the type it matched.
        return when {
            modelClass.isAssignableFrom(HomeViewModel::class.java) ->
                HomeViewModel(app, repository) { app.notifyWidgetsUpdated() }
            modelClass.isAssignableFrom(PlansViewModel::class.java) ->
                PlansViewModel(repository) { app.notifyWidgetsUpdated() }
            modelClass.isAssignableFrom(TimerViewModel::class.java) ->
                TimerViewModel(app, repository) { app.notifyWidgetsUpdated() }
            modelClass.isAssignableFrom(StatsViewModel::class.java) ->
                StatsViewModel(repository)
            modelClass.isAssignableFrom(NotebookViewModel::class.java) ->
                NotebookViewModel(app, repository) { app.notifyWidgetsUpdated() }
            modelClass.isAssignableFrom(SettingsViewModel::class.java) ->
                SettingsViewModel(app, repository, app.aiRepository)
            modelClass.isAssignableFrom(AiViewModel::class.java) ->
                AiViewModel(app.aiRepository)
            modelClass.isAssignableFrom(AiConfigViewModel::class.java) ->
                AiConfigViewModel(app.aiRepository)
            else -> throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
        } as T
    }
}
