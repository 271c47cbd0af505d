/*
 * Draws two Canvas chart pieces: a bar chart that scales each day's totalSec against the largest
 * in the list, and a horizontal bar filled to a clamped fraction. Both work out their geometry
 * from the canvas size at draw time and paint rounded rects with gradient brushes.
 */
package com.study.kaoyanbuddy.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.study.kaoyanbuddy.data.db.dao.DaySum

/**
 * 本周学习时长（相对比例）
 */
@Composable
fun WeekStudyBarChart(bars: List<DaySum>, modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    val secondary = MaterialTheme.colorScheme.secondary
    // Floored at 1, so an empty list or all-zero totals never divide by zero; totals of 1800 and
    // 3600 give half-height and full-height bars.
    val maxSec = bars.maxOfOrNull { it.totalSec }?.coerceAtLeast(1L) ?: 1L
    Canvas(modifier.fillMaxWidth().height(140.dp)) {
        val n = bars.size.coerceAtLeast(1)
        val gap = size.width * 0.02f
        // There are n+1 gaps, one before each bar and one after the last; for width 300 and 7
        // bars, gap is 6 and barW is (300-48)/7 = 36.
        val barW = (size.width - gap * (n + 1)) / n
        bars.forEachIndexed { i, d ->
            val hFrac = d.totalSec.toFloat() / maxSec
            val barH = size.height * 0.72f * hFrac
            val left = gap + i * (barW + gap)
            // The tallest bar spans 72% of the height, and all bars share a bottom edge at 85%.
            val top = size.height * 0.85f - barH
            val brush = Brush.verticalGradient(
                colors = listOf(primary.copy(alpha = 0.95f), secondary.copy(alpha = 0.65f)),
                startY = top, endY = top + barH,
            )
            drawRoundRect(
                brush = brush,
                topLeft = Offset(left, top),
                size = Size(barW, barH),
                cornerRadius = CornerRadius(barW / 2, barW / 2),
            )
        }
    }
}

@Composable
fun HorizontalTagBar(fraction: Float, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.fillMaxWidth().height(28.dp)) {
        // A radius of half the height gives pill-shaped ends.
        val r = size.height / 2
        val bg = Color.LightGray.copy(alpha = 0.25f)
        drawRoundRect(bg, size = size, cornerRadius = CornerRadius(r, r))
        val w = size.width * fraction.coerceIn(0f, 1f)
        // Fills of 4px or less show only the background track.
        if (w > 4f) {
            drawRoundRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(color, color.copy(alpha = 0.7f)),
                ),
                size = Size(w, size.height),
                cornerRadius = CornerRadius(r, r),
            )
        }
    }
}
