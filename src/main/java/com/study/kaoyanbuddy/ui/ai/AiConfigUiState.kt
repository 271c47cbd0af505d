/*
 * Screen state for AI provider settings: saved config, test progress and status text.
 */
package com.study.kaoyanbuddy.ui.ai

import com.study.kaoyanbuddy.ai.AiProviderConfig

data class AiConfigUiState(
    val config: AiProviderConfig = AiProviderConfig(),
    val testing: Boolean = false,
    val message: String? = null,
)
