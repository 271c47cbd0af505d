/*
 * Shows a list of image Uri strings one at a time in a full-screen black dialog, with zoom, pan
 * and paging. Three float states hold the scale and the x and y offsets. The gesture handler
 * writes them and the graphics layer reads them, so the image is transformed at draw time. The
 * page index is a MutableIntState owned by the caller, and it is passed to the previous and next
 * actions together with the three transform states.
 */
package com.study.kaoyanbuddy.ui.notebook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage

/**
 * Full-screen preview of [images] at [indexState]: pinch to zoom, drag to pan while zoomed,
 * previous / next buttons, reset and close.
 */
@Composable
internal fun ImagePreviewDialog(
    images: List<String>,
    indexState: MutableIntState,
    onDismiss: () -> Unit
) {
    // Keyed on images, so a new list starts at scale 1 with no offset. Paging within the same list
    // does not reset these states on its own; only the handlers they are passed to can change
    // them.
    val scaleState = remember(images) { mutableFloatStateOf(1f) }
    val offsetXState = remember(images) { mutableFloatStateOf(0f) }
    val offsetYState = remember(images) { mutableFloatStateOf(0f) }
    // images must not be empty: lastIndex would be -1, and coerceIn rejects a range whose maximum
    // is below its minimum. NotebookRoute shows the dialog only for a non-empty list. A stale
    // index is clamped, for example 7 on a 3-image list shows index 2.
    val index = indexState.intValue.coerceIn(0, images.lastIndex)

    // usePlatformDefaultWidth = false lets the dialog span the whole screen instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // ContentScale.Fit shows the whole image at scale 1. Because pointerInput is keyed on
            // images, gesture detection restarts with the current states when the list changes.
            AsyncImage(
                model = images[index],
                contentDescription = "预览图片",
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(images) { imagePreviewGestures(scaleState, offsetXState, offsetYState) }
                    .graphicsLayer {
                        // The states are read inside the graphicsLayer block, so a zoom or pan
                        // updates the layer without recomposing the dialog.
                        scaleX = scaleState.floatValue
                        scaleY = scaleState.floatValue
                        translationX = offsetXState.floatValue
                        translationY = offsetYState.floatValue
                    },
                contentScale = ContentScale.Fit
            )
            Row(
                modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The counter is 1-based: index 0 of a 5-image list reads "1 / 5".
                Text("${index + 1} / ${images.size}", color = Color.White, modifier = Modifier.weight(1f).padding(start = 8.dp))
                TextButton(onClick = ResetImageAction(scaleState, offsetXState, offsetYState)) { Text("重置", color = Color.White) }
                TextButton(onClick = onDismiss) { Text("关闭", color = Color.White) }
            }
            IconButton(
                onClick = PreviousImageAction(indexState, scaleState, offsetXState, offsetYState),
                modifier = Modifier.align(Alignment.CenterStart)
            ) { PreviousImageIcon(indexState = indexState) }
            IconButton(
                onClick = NextImageAction(images, indexState, scaleState, offsetXState, offsetYState),
                modifier = Modifier.align(Alignment.CenterEnd)
            ) { NextImageIcon(images = images, indexState = indexState) }
        }
    }
}
