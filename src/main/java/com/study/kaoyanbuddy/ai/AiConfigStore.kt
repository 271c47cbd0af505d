package com.study.kaoyanbuddy.ai

import android.content.Context

/** AI 配置与 API Key，存于应用私有的 SharedPreferences。 */
class AiConfigStore(context: Context) {
    private val prefs = context.getSharedPreferences("ai_config", Context.MODE_PRIVATE)

    fun load(): AiProviderConfig {
        val defaults = AiProviderConfig()
        return AiProviderConfig(
            provider = prefs.getString("provider", null)?.let { name -> AiProvider.entries.firstOrNull { it.name == name } } ?: defaults.provider,
            baseUrl = prefs.getString("base_url", null) ?: defaults.baseUrl,
            model = prefs.getString("model", null) ?: defaults.model,
            inputCapability = prefs.getString("input_capability", null)?.let { name -> AiInputCapability.entries.firstOrNull { it.name == name } } ?: defaults.inputCapability,
            hasApiKey = readKey().isNotBlank()
        )
    }

    /** A blank or null key keeps the stored one. */
    fun save(config: AiProviderConfig, apiKey: String?) {
        prefs.edit()
            .putString("provider", config.provider.name)
            .putString("base_url", config.baseUrl.trim())
            .putString("model", config.model.trim())
            .putString("input_capability", config.inputCapability.name)
            .apply { if (!apiKey.isNullOrBlank()) putString("api_key", apiKey.trim()) }
            .apply()
    }

    fun clearKey() {
        prefs.edit().remove("api_key").apply()
    }

    /** Blank when no key is stored. */
    fun readKey(): String = prefs.getString("api_key", null).orEmpty()
}
