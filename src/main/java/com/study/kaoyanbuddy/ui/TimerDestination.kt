/*
 * Renders the timer screen for a navigation destination and uses the caller's home callback as its
 * exit action; the scope and back stack entry are ignored.
 */
package com.study.kaoyanbuddy.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.study.kaoyanbuddy.ui.timer.TimerRoute

internal open class TimerDestination(
    private val factory: KaoyanViewModelFactory,
    private val openHome: () -> Unit,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        TimerRoute(factory = factory, onExit = openHome)
    }
}
