/*
 * Renders the fixed text label for the data-wipe button.
 */
package com.study.kaoyanbuddy.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun wipeButtonLabel() {
    Text("清空数据")
}
