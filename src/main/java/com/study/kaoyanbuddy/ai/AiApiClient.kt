package com.study.kaoyanbuddy.ai

import android.util.Base64
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** OpenAI 风格的 chat completions 接口客户端。 */
class AiApiClient {
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** Returns the answer text, or throws with the server's error message. */
    fun complete(
        config: AiProviderConfig,
        apiKey: String,
        messages: List<AiApiMessage>,
        images: List<AiImageInput>,
        jsonOutput: Boolean
    ): String {
        val lastUser = messages.indexOfLast { it.role == "user" }
        val array = JSONArray()
        messages.forEachIndexed { index, message ->
            // Images go with the closing user message as data URLs.
            val content: Any = if (index == lastUser && images.isNotEmpty()) {
                JSONArray().put(JSONObject().put("type", "text").put("text", message.text)).apply {
                    images.forEach { image ->
                        val data = Base64.encodeToString(File(image.path).readBytes(), Base64.NO_WRAP)
                        put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", "data:image/jpeg;base64,$data")))
                    }
                }
            } else message.text
            array.put(JSONObject().put("role", message.role).put("content", content))
        }
        val body = JSONObject().put("model", config.model).put("messages", array).put("stream", false)
        if (jsonOutput) body.put("response_format", JSONObject().put("type", "json_object"))
        val request = Request.Builder()
            .url(config.baseUrl.trim().trimEnd('/') + "/chat/completions")
            .header("Authorization", "Bearer $apiKey")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = runCatching { JSONObject(text).getJSONObject("error").getString("message") }.getOrNull()
                throw IOException("请求失败（${response.code}）：${message ?: text.take(200)}")
            }
            return JSONObject(text).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
        }
    }

    /** One short call; returns the message to show. */
    fun test(config: AiProviderConfig, apiKey: String): String {
        require(apiKey.isNotBlank()) { "请先填写 API Key" }
        val answer = complete(config, apiKey, listOf(AiApiMessage("user", "你好，请回复“连接成功”。")), emptyList(), false)
        return "连接成功：${answer.take(60)}"
    }
}
