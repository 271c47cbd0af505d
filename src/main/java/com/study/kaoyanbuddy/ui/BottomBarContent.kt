/*
 * Draws one navigation bar item per entry in BottomDestinations. The entry whose route equals the
 * current route is marked selected. Each item gets click, icon and label callbacks built for that
 * entry, with the clicks bound to the same controller.
 */
package com.study.kaoyanbuddy.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable

internal class BottomBarContent(
    private val currentRoute: String?,
    private val navController: androidx.navigation.NavHostController,
) {

    @Composable
    operator fun invoke(navigationBarScope: RowScope) {
        BottomDestinations.forEach { dest ->
            val selected = currentRoute == dest.route
            navigationBarScope.NavigationBarItem(
                selected = selected,
                onClick = BottomDestClick(navController, dest),
                icon = BottomDestIcon(dest),
                label = BottomDestLabel(dest),
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.primary,
                    selectedTextColor = MaterialTheme.colorScheme.primary,
                    indicatorColor = MaterialTheme.colorScheme.primary.copy(
                        alpha = 0.18f,
                    ),
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
        }
    }
}
