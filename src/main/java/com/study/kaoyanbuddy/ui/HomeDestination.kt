/*
 * Renders the home screen for a navigation destination, passing through the view model factory and
 * the timer and plans callbacks it was given.
 */
package com.study.kaoyanbuddy.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.study.kaoyanbuddy.ui.home.HomeRoute

internal open class HomeDestination(
    private val factory: KaoyanViewModelFactory,
    private val openTimer: () -> Unit,
    private val openPlans: () -> Unit,
    private val navController: androidx.navigation.NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        HomeRoute(
            factory = factory,
            openTimer = openTimer,
            openPlans = openPlans,
            openAi = NavigateToAi(navController),
        )
    }
}
