/*
 * A no-argument callback that navigates the given controller to the AI settings route.
 */
package com.study.kaoyanbuddy.ui

internal open class NavigateToAiSettings(
    private val navController: androidx.navigation.NavHostController,
) : Function0<Unit> {

    override fun invoke() {
        navController.navigate(Routes.AiSettings)
    }
}
