/*
 * Renders the notebook screen for a navigation destination. It passes the view model factory and a
 * callback that opens the AI route for a chosen note id.
 */
package com.study.kaoyanbuddy.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.study.kaoyanbuddy.ui.notebook.NotebookRoute

internal open class NotebookDestination(
    private val factory: KaoyanViewModelFactory,
    private val navController: androidx.navigation.NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        NotebookRoute(
            factory = factory,
            openNoteSolver = NavigateToAiWithNote(navController),
        )
    }
}
