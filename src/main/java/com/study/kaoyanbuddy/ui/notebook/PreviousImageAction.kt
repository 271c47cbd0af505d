/*
 * Steps the preview back one image and restores an unzoomed, centered view for it.
 */
package com.study.kaoyanbuddy.ui.notebook

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

internal class PreviousImageAction(
    private val indexState: MutableIntState,
    private val scaleState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        // At index 0 the call does nothing, so repeated taps cannot push the index negative.
        if (indexState.intValue > 0) {
            indexState.intValue -= 1
            scaleState.floatValue = 1f
            offsetXState.floatValue = 0f
            offsetYState.floatValue = 0f
        }
    }
}
