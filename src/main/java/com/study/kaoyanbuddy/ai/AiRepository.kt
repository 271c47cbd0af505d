/*
 * Runs the app's AI study chat, keeping conversations, messages and image attachments in the chat
 * DAO, provider settings and the API key in AiConfigStore, and making network calls through
 * AiApiClient. send is the main path. It checks the input, creates a conversation when none is
 * given and stores the user message as SENDING. It then copies images into app storage, sends the
 * system prompt plus recent finished messages, and marks the message DONE or ERROR. analyzeNote
 * and requestReviewPlan build prompts and go through send, and parseSuggestions reads the JSON
 * plan that comes back.
 */
package com.study.kaoyanbuddy.ai

import android.content.Context
import com.study.kaoyanbuddy.data.StudyRepository
import com.study.kaoyanbuddy.data.db.KaoyanDatabase
import com.study.kaoyanbuddy.data.db.entity.AiAttachmentEntity
import com.study.kaoyanbuddy.data.db.entity.AiConversationEntity
import com.study.kaoyanbuddy.data.db.entity.AiMessageEntity
import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AiRepository(
    private val context: Context,
    database: KaoyanDatabase,
    private val studyRepository: StudyRepository
) {
    private val dao = database.aiChatDao()
    private val configStore = AiConfigStore(context)
    private val api = AiApiClient()

    fun config(): AiProviderConfig = configStore.load()
    fun saveConfig(config: AiProviderConfig, apiKey: String?) = configStore.save(config, apiKey)
    fun clearApiKey() = configStore.clearKey()
    fun conversations() = dao.observeConversations()
    suspend fun conversationsOnce() = dao.conversationsOnce()
    fun messages(conversationId: Long) = dao.observeMessages(conversationId)
    fun attachments(conversationId: Long) = dao.observeAttachments(conversationId)

    /**
     * The key passed in is used only when it is non-blank; otherwise the stored key is read, so a
     * new key can be tested before it is saved.
     */
    suspend fun test(config: AiProviderConfig, apiKey: String?): String = withContext(Dispatchers.IO) {
        api.test(config, apiKey?.takeIf { it.isNotBlank() } ?: configStore.readKey())
    }

    suspend fun note(id: Long) = studyRepository.getNote(id)

    suspend fun send(
        conversationId: Long?,
        text: String,
        selectedImages: List<String> = emptyList(),
        title: String? = null,
        jsonOutput: Boolean = false
    ): Result<Long> = withContext(Dispatchers.IO) {
        // Validation, database and network failures all end up in the returned Result instead of
        // escaping to the caller.
        runCatching {
            val cfg = configStore.load()
            val key = configStore.readKey()
            require(key.isNotBlank()) { "请先在 AI 模型配置中填写 API Key" }
            require(text.isNotBlank()) { "请输入问题" }
            require(text.length <= 4000) { "单次输入不能超过 4000 字" }
            require(selectedImages.size <= 3) { "每次最多发送 3 张图片" }
            require(selectedImages.isEmpty() || cfg.isVisionEnabled) { "当前模型无法识别图片，将只发送文字内容" }
            val now = System.currentTimeMillis()
            // A null id starts a new conversation, titled with the given title or else the first
            // 24 characters of the text with newlines turned into spaces.
            val convId = conversationId ?: dao.insertConversation(
                AiConversationEntity(title = title ?: text.replace('\n', ' ').take(24), provider = cfg.provider.name, model = cfg.model, createdAt = now, updatedAt = now)
            )
            // The user message is stored before the network call, so it already exists while the
            // request is pending and can be marked DONE or ERROR afterwards.
            val userMessageId = dao.insertMessage(AiMessageEntity(conversationId = convId, role = "user", text = text, status = "SENDING", createdAt = now))
            val files = selectedImages.map { AiImageStore.import(context, it) }
            if (files.isNotEmpty()) dao.insertAttachments(files.map { AiAttachmentEntity(messageId = userMessageId, conversationId = convId, localPath = it.absolutePath, byteSize = it.length(), selectedByUser = true) })
            // Fetches the 12 newest rows, puts them oldest-first and drops the just-inserted
            // message and any row not DONE. That leaves at most 11 earlier turns before the
            // current text is appended once as the last user turn.
            val recent = dao.recentMessages(convId, 12).reversed().filter { it.id != userMessageId && it.status == "DONE" }.map { AiApiMessage(it.role, it.text) }.toMutableList()
            recent.add(AiApiMessage("user", text))
            // On failure the user message is marked ERROR with the error text and the error is
            // rethrown into runCatching; the conversation, message and attachments written earlier
            // stay in the database.
            val answer = try {
                api.complete(cfg, key, listOf(AiApiMessage("system", SYSTEM_PROMPT)) + recent, files.map { AiImageInput(it.absolutePath) }, jsonOutput)
            } catch (error: Throwable) {
                dao.updateMessage(dao.message(userMessageId)!!.copy(status = "ERROR", errorMessage = error.message.orEmpty()))
                throw error
            }
            dao.updateMessage(dao.message(userMessageId)!!.copy(status = "DONE"))
            dao.insertMessage(AiMessageEntity(conversationId = convId, role = "assistant", text = answer, createdAt = System.currentTimeMillis()))
            dao.conversation(convId)?.let { dao.updateConversation(it.copy(updatedAt = System.currentTimeMillis())) }
            convId
        }
    }

    suspend fun analyzeNote(note: StudyNoteEntity, imageUris: List<String>): Result<Long> {
        val prompt = buildString {
            appendLine("请解析下面的考研错题或学习笔记，并给出：错误原因、关键知识点、分步解法、一道同类练习、7日复习建议。")
            appendLine("标题：${note.title}")
            appendLine("科目：${note.subjectTag}")
            appendLine("标签：${note.knowledgeTags}")
            appendLine("正文：${note.body}")
        }
        // JSON output is requested only for the DeepSeek provider; with images attached, send
        // fails unless vision is enabled in the config.
        return send(null, prompt, imageUris, "解析：${note.title}", jsonOutput = configStore.load().provider == AiProvider.DEEPSEEK)
    }

    suspend fun requestReviewPlan(includeRecentChats: Boolean): Result<Long> {
        // With opt-in, takes the six latest completed messages oldest-first as role-labelled lines
        // of at most 600 characters each, or a placeholder line if there are none; without opt-in,
        // no chat section is appended.
        val chats = if (includeRecentChats) dao.recentCompletedMessages(6).reversed().joinToString("\n") { "${if (it.role == "assistant") "AI回答" else "用户提问"}：${it.text.replace('\n', ' ').take(600)}" }.ifBlank { "（暂无可发送的最近 AI 对话）" } else null
        val prompt = buildString {
            appendLine("请根据以下本地学习汇总生成未来7天复习建议。只返回JSON：{\"suggestions\":[{\"title\":\"任务名\",\"subject\":\"科目\",\"minutesPerDay\":60,\"reason\":\"原因\"}]}。建议必须为3到6条，每日分钟数10到360。")
            append(studyRepository.aiReviewSummary())
            chats?.let { append("\n最近 AI 答疑（用户已明确选择发送，仅供识别薄弱点）：\n$it") }
        }
        return send(null, prompt, title = "7日复习建议", jsonOutput = configStore.load().provider == AiProvider.DEEPSEEK)
    }

    suspend fun saveAnswerAsNote(text: String) = studyRepository.saveNote(
        StudyNoteEntity(kind = "KNOWLEDGE", title = "AI 助学记录", body = text, subjectTag = "综合", knowledgeTags = "AI助学", createdAt = 0L, updatedAt = 0L)
    )

    suspend fun importSuggestions(items: List<ReviewSuggestion>) {
        studyRepository.importAiReviewSuggestions(items)
    }

    suspend fun deleteConversation(id: Long): Unit = withContext(Dispatchers.IO) {
        // Files are deleted before the rows because their paths are read from those rows; failures
        // to delete a file are swallowed by safeDelete.
        dao.attachmentPathsForConversation(id).forEach { safeDelete(it) }
        dao.deleteConversation(id)
    }

    suspend fun clearAll(): Unit = withContext(Dispatchers.IO) {
        dao.allAttachmentPaths().forEach { safeDelete(it) }
        dao.deleteAll()
        AiImageStore.clear(context)
    }

    /**
     * Malformed JSON or a missing array gives an empty list. Each item needs a non-blank title and
     * minutesPerDay in 10..360, so a missing value defaulting to 0 is dropped, as is 5, while 360
     * is kept. At most six items are returned.
     */
    fun parseSuggestions(raw: String): List<ReviewSuggestion> = runCatching {
        val array = JSONObject(raw).optJSONArray("suggestions") ?: return emptyList()
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val title = item.optString("title").trim()
            val minutes = item.optInt("minutesPerDay", 0)
            if (title.isBlank() || minutes !in 10..360) return@mapNotNull null
            ReviewSuggestion(title, item.optString("subject", "综合").ifBlank { "综合" }, minutes, item.optString("reason"))
        }.take(6)
    }.getOrDefault(emptyList())

    // Only deletes files that resolve to a location inside the app's AI image directory.
    private fun safeDelete(path: String) = runCatching {
        // Canonical paths resolve ".." segments and symlinks before the prefix comparison.
        val file = File(path)
        if (file.canonicalPath.startsWith(File(context.filesDir, "ai-chat-images").canonicalPath)) file.delete()
    }

    companion object {
        /**
         * Prepended as the first message of every completion built in send.
         */
        private const val SYSTEM_PROMPT = "你是笃志本本中的考研学习助理。回答要准确、清晰、可执行；不确定时明确说明，不编造事实。使用结构清晰的 Markdown 回答；数学内容使用标准 LaTeX，行内公式用 $...$，独立公式用 $$...$$。不要把整篇回答放进代码围栏。"
    }
}
