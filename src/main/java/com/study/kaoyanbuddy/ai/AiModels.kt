package com.study.kaoyanbuddy.ai

/** 可选的 AI 服务商。 */
enum class AiProvider(val label: String) {
    DEEPSEEK("DeepSeek"),
    DOUBAO("豆包"),
    OPENAI_COMPATIBLE("其它兼容 OpenAI 的接口")
}

/** 模型的输入能力。 */
enum class AiInputCapability(val label: String) {
    TEXT_ONLY("仅文字"),
    TEXT_AND_IMAGE("文字和图片")
}

/** AI 服务配置；API Key 本身不在其中，只记录是否已保存。 */
data class AiProviderConfig(
    val provider: AiProvider = AiProvider.DEEPSEEK,
    val baseUrl: String = "https://api.deepseek.com",
    val model: String = "deepseek-chat",
    val inputCapability: AiInputCapability = AiInputCapability.TEXT_ONLY,
    val hasApiKey: Boolean = false
) {
    val isVisionEnabled: Boolean get() = inputCapability == AiInputCapability.TEXT_AND_IMAGE
}

/** AI 7 日复习建议中的一条。 */
data class ReviewSuggestion(
    val title: String,
    val subject: String,
    val minutesPerDay: Int,
    val reason: String
)

/** 发给接口的一条消息。 */
data class AiApiMessage(val role: String, val text: String)

/** 随消息发送的本地图片。 */
data class AiImageInput(val path: String)
