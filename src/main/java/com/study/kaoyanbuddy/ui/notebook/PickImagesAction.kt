package com.study.kaoyanbuddy.ui.notebook

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickImagesAction(
    private val pickImages: ManagedActivityResultLauncher<String, List<Uri>>
) : () -> Unit {
    override fun invoke() {
        // Limits the picker to image MIME types; results arrive as Uris.
        pickImages.launch("image/*")
    }
}
