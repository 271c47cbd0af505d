/*
 * Adds one clickable thumbnail per image path to a lazy list, reporting the whole list and the
 * tapped position so a preview can open at that image.
 */
package com.study.kaoyanbuddy.ui.notebook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

private fun interface NoteImageRow {
    operator fun invoke(scope: LazyListScope)
}

private class NoteImageRowImpl(
    private val images: List<String>,
    private val onPreviewImages: (List<String>, Int) -> Unit
) : NoteImageRow {
    override fun invoke(scope: LazyListScope) {
        // No key is given, so items are identified by position; each is a 76 dp crop-scaled
        // thumbnail with 12 dp rounded corners, loaded asynchronously from its string model.
        scope.items(images.size) { idx ->
            AsyncImage(
                model = images[idx],
                contentDescription = "图片",
                modifier = Modifier
                    .size(76.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onPreviewImages(images, idx) },
                contentScale = ContentScale.Crop
            )
        }
    }
}

internal fun LazyListScope.NoteImageRow(
    images: List<String>,
    onPreviewImages: (List<String>, Int) -> Unit
) {
    // The extension receiver is the scope the implementation adds items to; an empty list adds
    // nothing.
    NoteImageRowImpl(images = images, onPreviewImages = onPreviewImages)(this)
}
