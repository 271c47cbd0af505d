package com.study.kaoyanbuddy.ui.plans

import androidx.compose.ui.graphics.Color

/** 计划颜色：colorIndex 0..7 对应的色板。 */
private val PlanColors = listOf(
    Color(0xFF4F7CF7),
    Color(0xFF2FB67C),
    Color(0xFFF5A524),
    Color(0xFFEF5B5B),
    Color(0xFF8E6CEF),
    Color(0xFF26B0C9),
    Color(0xFFE86FB0),
    Color(0xFF7F8BA3),
)

/** mod keeps any index inside the palette, as the view model does when saving. */
internal fun planColor(index: Int): Color = PlanColors[index.mod(PlanColors.size)]

internal val planColorCount: Int get() = PlanColors.size
