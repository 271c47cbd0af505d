/*
 * Shows the export button text, switching to a busy label while exporting is true.
 */
package com.study.kaoyanbuddy.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun ExportButtonLabel(ui: State<SettingsUiState>) {
    Text(if (ui.value.exporting) "导出中…" else "导出 Excel")
}
