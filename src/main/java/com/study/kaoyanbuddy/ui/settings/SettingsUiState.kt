/*
 * Immutable settings screen state: optional snackbar text plus exporting and attachPngInJson
 * flags, all off by default.
 */
package com.study.kaoyanbuddy.ui.settings

data class SettingsUiState(
    val snackbar: String? = null,
    val exporting: Boolean = false,
    val attachPngInJson: Boolean = false,
)
