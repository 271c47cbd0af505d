/*
 * Feeds pinch and drag gestures into caller-owned scale and offset states for an image preview.
 */
package com.study.kaoyanbuddy.ui.notebook

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.imagePreviewGestures(
    scaleState: MutableFloatState,
    offsetXState: MutableFloatState,
    offsetYState: MutableFloatState
) {
    // Each event multiplies scale by its zoom factor and clamps it to 1..6, so 4 × 2 stores 6 and
    // 1.2 × 0.5 stores 1; rotation and centroid are ignored.
    detectTransformGestures { _, pan, zoom, _ ->
        scaleState.floatValue = (scaleState.floatValue * zoom).coerceIn(1f, 6f)
        // Panning only applies while zoomed in; at base scale the image is re-centered.
        if (scaleState.floatValue > 1f) {
            offsetXState.floatValue += pan.x
            offsetYState.floatValue += pan.y
        } else {
            offsetXState.floatValue = 0f
            offsetYState.floatValue = 0f
        }
    }
}
