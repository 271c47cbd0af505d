/*
 * Holds the state of the AI provider settings screen and turns user input into AiProviderConfig
 * values for AiRepository. save and clearKey run synchronously and replace the state with a fresh
 * read of repository.config(). test runs in viewModelScope and sets testing on and off around
 * repository.test.
 */
package com.study.kaoyanbuddy.ui.ai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.study.kaoyanbuddy.ai.AiInputCapability
import com.study.kaoyanbuddy.ai.AiProvider
import com.study.kaoyanbuddy.ai.AiProviderConfig
import com.study.kaoyanbuddy.ai.AiRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AiConfigViewModel(
    private val repository: AiRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(AiConfigUiState(config = repository.config()))
    val state: StateFlow<AiConfigUiState> = _state.asStateFlow()

    fun save(
        provider: AiProvider,
        baseUrl: String,
        model: String,
        capability: AiInputCapability,
        apiKey: String?,
    ) {
        runCatching {
            val config = AiProviderConfig(
                provider = provider,
                baseUrl = baseUrl,
                model = model,
                inputCapability = capability,
                hasApiKey = !apiKey.isNullOrBlank() || repository.config().hasApiKey,
            )
            repository.saveConfig(config, apiKey)
        }.onSuccess {
            _state.value = AiConfigUiState(config = repository.config(), message = "配置已保存")
        }.onFailure {
            // On failure the form keeps its current config and only the exception message is
            // shown, which may be null.
            _state.value = _state.value.copy(message = it.message)
        }
    }

    fun clearKey() {
        repository.clearApiKey()
        _state.value = AiConfigUiState(config = repository.config(), message = "API Key 已删除")
    }

    fun test(provider: AiProvider, baseUrl: String, model: String, capability: AiInputCapability, apiKey: String?): Job =
        viewModelScope.launch {
            // Unlike save, hasApiKey is set to true here whatever apiKey holds.
            val config = AiProviderConfig(provider, baseUrl, model, capability, hasApiKey = true)
            _state.value = _state.value.copy(testing = true, message = null)
            runCatching { repository.test(config, apiKey) }
                .onSuccess { _state.value = _state.value.copy(testing = false, message = it) }
                .onFailure { _state.value = _state.value.copy(testing = false, message = it.message ?: "连接失败") }
        }
}
