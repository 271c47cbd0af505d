/*
 * Records which images to preview and the starting index, acting as a two-argument callback.
 */
package com.study.kaoyanbuddy.ui.notebook

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class PreviewSelectionAction(
    private val previewImages: MutableState<List<String>>,
    private val previewIndex: MutableIntState
) : (List<String>, Int) -> Unit {
    override fun invoke(
        images: List<String>,
        index: Int
    ) {
        previewImages.value = images
        // The index is stored as given, without a check against the list size.
        previewIndex.intValue = index
    }
}
