package com.study.kaoyanbuddy.ui.settings

import android.content.Context

/**
 * Exports the .xls and shares it; a failed export only leaves the view model's snackbar.
 */
internal class ExportAction(
    private val vm: SettingsViewModel,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        vm.exportExcelThen { uri ->
            if (uri != null) shareExportedFile(ctx, uri, "application/vnd.ms-excel")
        }
    }
}
