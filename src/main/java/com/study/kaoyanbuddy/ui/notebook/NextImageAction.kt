/*
 * Advances the preview to the following image and restarts zoom and pan, so the new image opens
 * unscaled and centered.
 */
package com.study.kaoyanbuddy.ui.notebook

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

internal class NextImageAction(
    private val images: List<String>,
    private val indexState: MutableIntState,
    private val scaleState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        // At the last index nothing changes; with an empty list lastIndex is -1, so the step never
        // happens.
        if (indexState.intValue < images.lastIndex) {
            indexState.intValue += 1
            scaleState.floatValue = 1f
            offsetXState.floatValue = 0f
            offsetYState.floatValue = 0f
        }
    }
}
