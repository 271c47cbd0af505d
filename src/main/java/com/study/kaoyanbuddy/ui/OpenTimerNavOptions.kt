package com.study.kaoyanbuddy.ui

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

// Navigation options for opening the timer: pop back to the graph's start destination,
// keep a single top instance and restore any saved state.
internal class OpenTimerNavOptions(
    private val navController: NavHostController,
) : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        // Popped destinations' state is discarded here, so restoreState only brings back state
        // saved by other navigations.
        options.popUpTo(navController.graph.findStartDestination().id) { saveState = false }
        // Avoids stacking a second timer when it is already on top.
        options.launchSingleTop = true
        options.restoreState = true
    }
}
