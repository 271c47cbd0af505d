package com.study.kaoyanbuddy.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** 底部导航目的地。 */
internal data class BottomDest(val route: String, val label: String, val icon: ImageVector)
