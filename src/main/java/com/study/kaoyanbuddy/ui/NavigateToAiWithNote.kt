/*
 * Navigates to the AI route with the note id added as a noteId query argument, so id 42 yields
 * ?noteId=42.
 */
package com.study.kaoyanbuddy.ui

internal open class NavigateToAiWithNote(
    private val navController: androidx.navigation.NavHostController,
) : Function1<Long, Unit> {

    override fun invoke(id: Long) {
        navController.navigate("${Routes.AiBase}?noteId=$id")
    }
}
