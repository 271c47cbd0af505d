/*
 * Compose block for the settings screen's data actions: a note on the export format, then a row
 * with an export button and a wipe button in the error colour. Export goes through ExportAction
 * and is disabled while the shared ui state reports an export in progress. Wipe only sets the
 * caller-owned showWipeDialog flag, so whatever reads that flag decides what happens next.
 */
package com.study.kaoyanbuddy.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun SettingsActionButtons(
    vm: SettingsViewModel,
    ctx: Context,
    ui: State<SettingsUiState>,
    showWipeDialog: MutableState<Boolean>
) {
    Text(
        "导出 .xls（含会话、计划、错题与笔记），可用 Microsoft Excel / WPS 打开。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Spacer(Modifier.height(10.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Reading ui.value here makes the button recompose when the exporting flag changes, and a
        // new ExportAction is built on each recomposition.
        OutlinedButton(onClick = ExportAction(vm, ctx), enabled = !ui.value.exporting) {
            ExportButtonLabel(ui)
        }
        // remember keeps a single lambda across recompositions. It captures the MutableState
        // object itself, so its writes still reach the caller.
        OutlinedButton(
            onClick = remember { { showWipeDialog.value = true } },
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
        ) { wipeButtonLabel() }
    }
}
