/*
 * Drives the AI assistant screens through MainActivity under Robolectric, while a MockWebServer
 * answers the app's HTTP calls. The server returns queued responses in first-in, first-out order,
 * so each test must enqueue them in the same order the UI sends requests. Each test checks the
 * screen through polling text lookups and reads each recorded request back with takeRequest to
 * check headers and bodies. Study data and AI settings are wiped before every test, so saved
 * plans, notes, configs and keys all start empty.
 */
package com.study.kaoyanbuddy.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.study.kaoyanbuddy.KaoyanApp
import com.study.kaoyanbuddy.MainActivity
import com.study.kaoyanbuddy.ai.AiConfigStore
import com.study.kaoyanbuddy.ai.AiInputCapability
import com.study.kaoyanbuddy.ai.AiProvider
import com.study.kaoyanbuddy.ai.AiProviderConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The 411dp by 2000dp screen qualifier gives every screen in these tests a tall viewport.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class AiScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The rule starts MainActivity inside this same application, so these repositories are the
     * ones the UI reads and writes.
     */
    private val app = ApplicationProvider.getApplicationContext<KaoyanApp>()
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own server,
     * which stop shuts down afterwards.
     */
    private val server = MockWebServer()

    @Before
    fun wipe() = runBlocking { app.repository.wipeAllData(); app.aiRepository.clearAll() }

    @After
    fun stop() = server.shutdown()

    /**
     * Polls for up to 10 seconds. The substring match finds a message inside longer text, so
     * "服务器忙" is found within "请求失败（500）：服务器忙".
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Builds a 200 response shaped as {"choices":[{"message":{"content":…}}]}. The reply text sits
     * in the first choice's message content.
     */
    private fun reply(content: String) = MockResponse().setBody(
        JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("content", content)))).toString()
    )

    @Test
    fun chatAnswersFailsReviewsImportsAndSavesNote() {
        // Points an OpenAI-compatible config at the server's /v1 path with model "m". The key
        // "sk-1" must come back as a Bearer token in the Authorization header.
        app.aiRepository.saveConfig(AiProviderConfig(AiProvider.OPENAI_COMPATIBLE, server.url("/v1").toString(), "m"), "sk-1")
        // Three responses are used in order: a chat answer, a 500 whose JSON error message must
        // reach the UI, and a suggestions JSON sent as the message content.
        server.enqueue(reply("答案是四十二"))
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"error":{"message":"服务器忙"}}"""))
        server.enqueue(reply("""{"suggestions":[{"title":"线代复习","subject":"数学","minutesPerDay":60,"reason":"薄弱"}]}"""))

        rule.onNodeWithText("AI 助手").performClick()
        rule.onNodeWithText("输入问题").performTextInput("一加一")
        rule.onNodeWithText("发送").performClick()
        waitFor("答案是四十二")
        // The first recorded request is the chat message sent just above.
        assertEquals("Bearer sk-1", server.takeRequest().getHeader("Authorization"))

        rule.onNodeWithText("输入问题").performTextInput("第二问")
        rule.onNodeWithText("发送").performClick()
        waitFor("服务器忙")
        // The same server error shows twice: once as the request error, and once more with the
        // "发送失败：" prefix. Both texts are asserted.
        rule.onNodeWithText("请求失败（500）：服务器忙").assertExists()
        rule.onNodeWithText("发送失败：请求失败（500）：服务器忙").assertExists()
        // Consumes the failed second request, so the next takeRequest returns the suggestion
        // request.
        server.takeRequest()

        rule.onNodeWithText("7日复习建议").performClick()
        rule.onNodeWithText("将发送的内容").assertExists()
        rule.onNodeWithText("生成建议").performClick()
        waitFor("导入为学习计划")
        // The suggestion request body must carry the recent 7-day study summary that the preview
        // showed.
        assertTrue(server.takeRequest().body.readUtf8().contains("近7日学习"))
        rule.onNodeWithText("导入为学习计划").performClick()
        rule.onNodeWithText("存为笔记").performClick()
        // Takes a snapshot of each flow with first(). The test passes once a plan with title
        // "线代复习" and 60 minutes per day exists, and a KNOWLEDGE note whose body holds that title
        // also exists.
        rule.waitUntil(10_000) {
            runBlocking { app.repository.observePlans().first().any { it.title == "线代复习" && it.targetMinutesPerDay == 60 } &&
                app.repository.observeNotes().first().any { it.kind == "KNOWLEDGE" && it.body.contains("线代复习") } }
        }
    }

    @Test
    fun aiSettingsSaveKeepKeyTestAndDelete() {
        rule.onNodeWithText("AI 助手").performClick()
        rule.onNodeWithText("AI 设置").performClick()
        val url = server.url("/api").toString()
        // Choosing the provider prefills its fields, so each field is cleared before the test
        // values are typed.
        rule.onNodeWithText("豆包").performClick()
        rule.onNodeWithText("Base URL").performTextClearance()
        rule.onNodeWithText("Base URL").performTextInput(url)
        rule.onNodeWithText("模型").performTextClearance()
        rule.onNodeWithText("模型").performTextInput("db-1")
        rule.onNodeWithText("文字和图片").performClick()
        rule.onNodeWithText("API Key").performTextInput("sk-a")
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("配置已保存").assertExists()
        // The saved config must match the chosen provider, the server URL, model "db-1" and the
        // text-and-image capability.
        assertEquals(AiProviderConfig(AiProvider.DOUBAO, url, "db-1", AiInputCapability.TEXT_AND_IMAGE, true), app.aiRepository.config())

        // The second save changes only the model and leaves the API Key field empty. The stored
        // key "sk-a" must survive it.
        rule.onNodeWithText("模型").performTextClearance()
        rule.onNodeWithText("模型").performTextInput("db-2")
        rule.onNodeWithText("保存").performClick()
        rule.waitForIdle()
        assertEquals("db-2", app.aiRepository.config().model)
        assertEquals("sk-a", AiConfigStore(app).readKey())

        // The connection test sends one request using the stored key. Its reply text is shown
        // after "连接成功：".
        server.enqueue(reply("好"))
        rule.onNodeWithText("测试连接").performClick()
        waitFor("连接成功：好")
        assertEquals("Bearer sk-a", server.takeRequest().getHeader("Authorization"))

        // After the key is deleted, the screen shows it as empty, the store returns "", and a
        // connection test asks for a key first.
        rule.onNodeWithText("删除 API Key").performClick()
        rule.onNodeWithText("API Key：未填写").assertExists()
        assertEquals("", AiConfigStore(app).readKey())
        rule.onNodeWithText("测试连接").performClick()
        waitFor("请先填写 API Key")
    }

    @Test
    fun tutorialOpensFromAiSettingsAndGoesBack() {
        rule.onNodeWithText("AI 助手").performClick()
        rule.onNodeWithText("AI 设置").performClick()
        rule.onNodeWithText("使用教程").performClick()
        rule.onNodeWithText("1. 获取 API Key").assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("AI 模型配置").assertExists()
    }
}
