package com.study.kaoyanbuddy.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/** 底部导航栏的五个目的地，按显示顺序。 */
internal val BottomDestinations = listOf(
    BottomDest(Routes.Home, "首页", Icons.Filled.Home),
    BottomDest(Routes.Plans, "计划", Icons.Filled.List),
    BottomDest(Routes.Timer, "计时", Icons.Filled.Timer),
    BottomDest(Routes.Stats, "统计", Icons.Filled.BarChart),
    BottomDest(Routes.Notebook, "笔记", Icons.Filled.Book),
)

/** Switches tabs: one entry per tab above the start destination, each tab's state kept. */
internal class BottomDestClick(
    private val navController: NavHostController,
    private val dest: BottomDest,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(dest.route) {
            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            // Home is never popped, so what is saved under its id is a screen it pushed: not restored.
            restoreState = dest.route != Routes.Home
        }
    }
}

internal fun BottomDestIcon(dest: BottomDest): @Composable () -> Unit = { Icon(dest.icon, contentDescription = null) }

internal fun BottomDestLabel(dest: BottomDest): @Composable () -> Unit = { Text(dest.label) }
