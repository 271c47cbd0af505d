/*
 * Draws the image preview's forward arrow, dimmed when no later image exists; the public
 * composable builds a private fun-interface implementation and invokes it on each composition.
 */
package com.study.kaoyanbuddy.ui.notebook

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowForwardIos
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color

private fun interface NextImageIcon {
    @Composable
    operator fun invoke()
}

private class NextImageIconImpl(
    private val images: List<String>,
    private val indexState: MutableIntState
) : NextImageIcon {
    @Composable
    override fun invoke() {
        // Tint reads indexState, so it recomposes when the index moves; with 3 images the arrow is
        // full white at index 0 or 1 and 35% alpha at index 2.
        Icon(
            imageVector = Icons.Rounded.ArrowForwardIos,
            contentDescription = "下一张",
            tint = if (indexState.intValue < images.lastIndex) Color.White else Color.White.copy(alpha = 0.35f)
        )
    }
}

@Composable
internal fun NextImageIcon(
    images: List<String>,
    indexState: MutableIntState
) {
    NextImageIconImpl(images = images, indexState = indexState)()
}
