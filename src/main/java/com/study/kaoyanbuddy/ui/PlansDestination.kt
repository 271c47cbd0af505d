/*
 * Renders the plans screen for a navigation destination and passes only the view model factory;
 * the scope and back stack entry are not read.
 */
package com.study.kaoyanbuddy.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.study.kaoyanbuddy.ui.plans.PlansRoute

internal open class PlansDestination(
    private val factory: KaoyanViewModelFactory,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        PlansRoute(factory = factory)
    }
}
