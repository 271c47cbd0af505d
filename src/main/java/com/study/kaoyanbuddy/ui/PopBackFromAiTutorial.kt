/*
 * A no-argument callback that pops the controller's back stack and discards whether anything was
 * popped.
 */
package com.study.kaoyanbuddy.ui

internal open class PopBackFromAiTutorial(
    private val navController: androidx.navigation.NavHostController,
) : Function0<Unit> {

    override fun invoke() {
        navController.popBackStack()
    }
}
