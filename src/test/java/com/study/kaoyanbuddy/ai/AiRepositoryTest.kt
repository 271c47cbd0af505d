package com.study.kaoyanbuddy.ai

import androidx.test.core.app.ApplicationProvider
import com.study.kaoyanbuddy.KaoyanApp
import java.io.File
import java.time.LocalDate
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<KaoyanApp>()
    private val ai = app.aiRepository
    private val server = MockWebServer()
    private val image = File(app.cacheDir, "pic.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }

    @Before fun setUp() = runBlocking { ai.clearAll(); app.repository.wipeAllData(); server.start() }
    @After fun tearDown() = server.shutdown()

    private fun save(vision: Boolean = false, key: String? = "sk-1") = ai.saveConfig(AiProviderConfig(baseUrl = server.url("/v1").toString(), model = "m",
        inputCapability = if (vision) AiInputCapability.TEXT_AND_IMAGE else AiInputCapability.TEXT_ONLY), key)
    private fun reply(text: String) = server.enqueue(MockResponse().setBody("""{"choices":[{"message":{"content":"$text"}}]}"""))
    private fun fail() = server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":{"message":"bad key"}}"""))
    private fun sent() = JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test fun sendStoresExchangeSendsDoneHistoryAndImagesAndDeleteRemovesThem() = runBlocking {
        save(vision = true); reply("A1"); reply("A2")
        val id = ai.send(null, "Q1").getOrThrow()
        assertEquals(listOf(id), ai.conversations().first().map { it.id })
        assertEquals(listOf("user DONE Q1", "assistant DONE A1"), ai.messages(id).first().map { "${it.role} ${it.status} ${it.text}" })
        val first = server.takeRequest()
        assertEquals("/v1/chat/completions" to "Bearer sk-1", first.path to first.getHeader("Authorization"))
        assertEquals(id, ai.send(id, "Q2", listOf(image.absolutePath)).getOrThrow())
        val msgs = sent()
        assertEquals(listOf("system", "user", "assistant", "user"), msgs.map { it.getString("role") })
        assertEquals(listOf("Q1", "A1"), msgs.subList(1, 3).map { it.getString("content") })
        val parts = msgs[3].getJSONArray("content")
        assertEquals("Q2", parts.getJSONObject(0).getString("text"))
        assertEquals("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(image.readBytes()), parts.getJSONObject(1).getJSONObject("image_url").getString("url"))
        val stored = File(ai.attachments(id).first().single { it.conversationId == id }.localPath)
        assertTrue(stored.exists() && stored.parentFile == File(app.filesDir, "ai-chat-images"))
        ai.deleteConversation(id)
        assertFalse(stored.exists())
        assertTrue(ai.conversationsOnce().isEmpty() && ai.messages(id).first().isEmpty() && ai.attachments(id).first().isEmpty())
        assertTrue(image.exists())
    }

    @Test fun serverErrorFailsMarksMessageErrorAndDropsItFromHistory() = runBlocking {
        save(); fail(); reply("ok")
        val error = ai.send(null, "Q1").exceptionOrNull()!!
        assertTrue(error.message!!.contains("bad key"))
        val id = ai.conversationsOnce().single().id
        val msg = ai.messages(id).first().single()
        assertEquals("ERROR" to error.message, msg.status to msg.errorMessage)
        server.takeRequest()
        ai.send(id, "Q2").getOrThrow()
        assertEquals(listOf("system", "Q2"), sent().map { if (it.getString("role") == "system") "system" else it.getString("content") })
    }

    @Test fun badInputIsRejectedBeforeAnythingIsStoredOrSent() = runBlocking {
        save(key = null); reply("x")
        assertTrue(ai.send(null, "Q").exceptionOrNull()!!.message!!.contains("API Key"))
        save()
        val img = image.absolutePath
        listOf(Pair(" \n", emptyList<String>()) to "请输入问题", Pair("x".repeat(4001), emptyList<String>()) to "4000",
            Pair("Q", List(4) { img }) to "3 张", Pair("Q", listOf(img)) to "无法识别图片").forEach { (input, message) ->
            assertTrue(message, ai.send(null, input.first, input.second).exceptionOrNull()!!.message!!.contains(message))
        }
        assertTrue(ai.conversationsOnce().isEmpty())
        assertEquals(0, server.requestCount)
        assertTrue(File(app.filesDir, "ai-chat-images").listFiles().isNullOrEmpty())
    }

    @Test fun parsedSuggestionsBecomeSevenDayPlans() = runBlocking {
        assertTrue(ai.parseSuggestions("not json").isEmpty() && ai.parseSuggestions("""{"x":[]}""").isEmpty())
        fun item(title: String, minutes: Int?, subject: String? = "数学") = JSONObject().put("title", title).put("subject", subject).apply { minutes?.let { put("minutesPerDay", it) } }
        val raw = JSONObject().put("suggestions", JSONArray(listOf(item(" 高数 ", 10).put("reason", "弱"), item(" ", 60), item("a", 9), item("b", 361), item("c", null),
            item("英语", 360, null), item("政治", 30, ""), item("d", 20), item("e", 20), item("f", 20), item("g", 20)))).toString()
        val items = ai.parseSuggestions(raw)
        assertEquals(ReviewSuggestion("高数", "数学", 10, "弱"), items[0])
        assertEquals(listOf("高数 10", "英语 360 综合", "政治 30 综合", "d 20", "e 20", "f 20"), items.map { "${it.title} ${it.minutesPerDay}" + if (it.subject == "综合") " 综合" else "" })
        ai.importSuggestions(items)
        val today = LocalDate.now().toEpochDay()
        val plans = app.repository.observePlans().first()
        assertEquals(items.map { it.title }.toSet(), plans.map { it.title }.toSet())
        assertTrue(plans.all { it.startEpochDay == today && it.endEpochDay == today + 6 })
    }

    @Test fun connectionTestUsesStoredKeyAndReportsServerError() = runBlocking {
        save(key = "stored"); reply("连接成功")
        assertTrue(ai.test(ai.config(), " ").contains("连接成功"))
        assertEquals("Bearer stored", server.takeRequest().getHeader("Authorization"))
        fail()
        assertTrue(runCatching { ai.test(ai.config(), "other") }.exceptionOrNull()!!.message!!.contains("bad key"))
        assertEquals("Bearer other", server.takeRequest().getHeader("Authorization"))
    }
}
