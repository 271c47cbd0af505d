/*
 * Renders the AI tutorial screen for a navigation destination, and gives it a back action that
 * pops the controller's back stack.
 */
package com.study.kaoyanbuddy.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.study.kaoyanbuddy.ui.ai.AiTutorialRoute

internal open class AiTutorialDestination(
    private val navController: androidx.navigation.NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        AiTutorialRoute(
            onBack = PopBackFromAiTutorial(navController),
        )
    }
}
