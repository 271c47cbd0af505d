/*
 * Draws the image preview's back arrow; the public composable creates a private fun-interface
 * implementation and invokes it on each composition.
 */
package com.study.kaoyanbuddy.ui.notebook

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBackIosNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color

private fun interface PreviousImageIcon {
    @Composable
    operator fun invoke()
}

private class PreviousImageIconImpl(
    private val indexState: MutableIntState
) : PreviousImageIcon {
    @Composable
    override fun invoke() {
        // Tint reads indexState, so it recomposes with the index: full white above index 0, 35%
        // alpha at 0, where stepping back does nothing.
        Icon(
            imageVector = Icons.Rounded.ArrowBackIosNew,
            contentDescription = "上一张",
            tint = if (indexState.intValue > 0) Color.White else Color.White.copy(alpha = 0.35f)
        )
    }
}

@Composable
internal fun PreviousImageIcon(indexState: MutableIntState) {
    PreviousImageIconImpl(indexState = indexState)()
}
