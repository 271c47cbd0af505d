package com.study.kaoyanbuddy

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.study.kaoyanbuddy.ui.AiTutorialDestination
import com.study.kaoyanbuddy.ui.BottomBarContent
import com.study.kaoyanbuddy.ui.HomeDestination
import com.study.kaoyanbuddy.ui.KaoyanViewModelFactory
import com.study.kaoyanbuddy.ui.NavigateToAiSettings
import com.study.kaoyanbuddy.ui.NotebookDestination
import com.study.kaoyanbuddy.ui.OpenTimerNavOptions
import com.study.kaoyanbuddy.ui.PlansDestination
import com.study.kaoyanbuddy.ui.PopBackStackCallback
import com.study.kaoyanbuddy.ui.Routes
import com.study.kaoyanbuddy.ui.StatsDestination
import com.study.kaoyanbuddy.ui.TimerDestination
import com.study.kaoyanbuddy.ui.ai.AiRoute
import com.study.kaoyanbuddy.ui.ai.AiSettingsRoute
import com.study.kaoyanbuddy.ui.settings.SettingsRoute
import com.study.kaoyanbuddy.widget.StudyWidgetProvider
import kotlinx.coroutines.flow.MutableStateFlow

/** 唯一的 Activity：底部导航与各页面的 NavHost。 */
class MainActivity : ComponentActivity() {

    /** Set when a widget or the timer notification asks for the timer. */
    private val launchTimer = MutableStateFlow(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchTimer.value = intent.getBooleanExtra(StudyWidgetProvider.EXTRA_LAUNCH_TIMER, false)
        val factory = KaoyanViewModelFactory(application as KaoyanApp)
        setContent {
            MaterialTheme {
                val nav = rememberNavController()
                val entry by nav.currentBackStackEntryAsState()
                val openTimer = remember { { nav.navigate(Routes.Timer, OpenTimerNavOptions(nav)) } }
                val home = remember { HomeDestination(factory, openTimer, { nav.navigate(Routes.Plans) }, nav) }
                val plans = remember { PlansDestination(factory) }
                val timer = remember { TimerDestination(factory) { nav.popBackStack(Routes.Home, false) } }
                val stats = remember { StatsDestination(factory, nav) }
                val notebook = remember { NotebookDestination(factory, nav) }
                val tutorial = remember { AiTutorialDestination(nav) }
                val wantsTimer by launchTimer.collectAsState()
                Scaffold(
                    bottomBar = { NavigationBar { BottomBarContent(entry?.destination?.route, nav)(this) } },
                ) { padding ->
                    NavHost(nav, startDestination = Routes.Home, modifier = Modifier.padding(padding)) {
                        composable(Routes.Home) { home(this, it) }
                        composable(Routes.Plans) { plans(this, it) }
                        composable(Routes.Timer) { timer(this, it) }
                        composable(Routes.Stats) { stats(this, it) }
                        composable(Routes.Notebook) { notebook(this, it) }
                        composable(Routes.Settings) {
                            SettingsRoute(factory, onBack = PopBackStackCallback(nav), onOpenAiSettings = NavigateToAiSettings(nav))
                        }
                        composable(
                            Routes.Ai,
                            arguments = listOf(navArgument("noteId") { type = NavType.StringType; nullable = true; defaultValue = null }),
                        ) {
                            AiRoute(factory, it.arguments?.getString("noteId")?.toLongOrNull(), PopBackStackCallback(nav), NavigateToAiSettings(nav))
                        }
                        composable(Routes.AiSettings) {
                            AiSettingsRoute(factory, PopBackStackCallback(nav)) { nav.navigate(Routes.AiTutorial) }
                        }
                        composable(Routes.AiTutorial) { tutorial(this, it) }
                    }
                }
                // The NavHost gets its graph only when laid out, so wait for its first entry.
                LaunchedEffect(wantsTimer, entry != null) {
                    if (wantsTimer && entry != null) {
                        openTimer()
                        launchTimer.value = false
                    }
                }
            }
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        UpdateChecker.check(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(StudyWidgetProvider.EXTRA_LAUNCH_TIMER, false)) launchTimer.value = true
    }
}
