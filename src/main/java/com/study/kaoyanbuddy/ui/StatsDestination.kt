/*
 * Renders the statistics screen for a navigation destination. It supplies the view model factory
 * and a callback that opens the settings route through the same controller.
 */
package com.study.kaoyanbuddy.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.study.kaoyanbuddy.ui.stats.StatsRoute

internal open class StatsDestination(
    private val factory: KaoyanViewModelFactory,
    private val navController: androidx.navigation.NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        StatsRoute(
            factory = factory,
            openSettings = NavigateToSettings(navController),
        )
    }
}
