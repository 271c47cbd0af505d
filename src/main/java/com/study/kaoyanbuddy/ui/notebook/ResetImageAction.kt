/*
 * Returns the preview to scale 1 and zero offsets, matching the gesture handler's base state,
 * while leaving the image index unchanged.
 */
package com.study.kaoyanbuddy.ui.notebook

import androidx.compose.runtime.MutableFloatState

internal class ResetImageAction(
    private val scaleState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        scaleState.floatValue = 1f
        offsetXState.floatValue = 0f
        offsetYState.floatValue = 0f
    }
}
