/*
 * Pops the given controller's back stack when invoked and ignores the returned success flag.
 */
package com.study.kaoyanbuddy.ui

internal open class PopBackStackCallback(
    private val navController: androidx.navigation.NavHostController,
) : Function0<Unit> {

    override fun invoke() {
        navController.popBackStack()
    }
}
