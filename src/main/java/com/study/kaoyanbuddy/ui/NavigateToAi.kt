/*
 * A no-argument callback that navigates the given controller to the AI route.
 */
package com.study.kaoyanbuddy.ui

internal open class NavigateToAi(
    private val navController: androidx.navigation.NavHostController,
) : Function0<Unit> {

    override fun invoke() {
        navController.navigate(Routes.AiBase)
    }
}
