/*
 * Keeps the AI screen's state as one immutable AiUiState in a StateFlow, replaced through copy()
 * on each change. The conversation list is filled by a one-shot read and then kept current by a
 * repository flow collected from init. Opening a conversation cancels the previous message and
 * attachment collectors and starts new ones for the chosen id. Sending text, analyzing a note and
 * requesting a review all go through launchSend, which opens the returned conversation on success.
 * Results and errors are shown through notice until consumeNotice clears it.
 */
package com.study.kaoyanbuddy.ui.ai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.study.kaoyanbuddy.ai.AiRepository
import com.study.kaoyanbuddy.ai.ReviewSuggestion
import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class AiViewModel(
    private val repository: AiRepository
) : ViewModel() {

    /**
     * Config is read once here without suspending, so later changes only appear after
     * refreshConfig is called.
     */
    private val _state = MutableStateFlow(AiUiState(config = repository.config()))
    val state: StateFlow<AiUiState> = _state.asStateFlow()

    /**
     * The collectors are kept so openConversation can cancel them; otherwise an old conversation's
     * flows would keep writing into state.
     */
    private var messagesJob: Job? = null
    private var attachmentsJob: Job? = null

    init {
        refreshConversations()
        viewModelScope.launch {
            repository.conversations().collectLatest { conversations ->
                _state.value = _state.value.copy(conversations = conversations)
            }
        }
    }

    fun refreshConversations(): Job = viewModelScope.launch {
        // Read before the state, so a change made while the query runs is not overwritten.
        val conversations = repository.conversationsOnce()
        _state.value = _state.value.copy(conversations = conversations)
    }

    fun refreshConfig() {
        _state.value = _state.value.copy(config = repository.config())
    }

    /**
     * Messages, attachments and previews are cleared before the new collectors start, so the
     * previous conversation's data is never shown under the new id. A null id only closes the view
     * and starts no collectors.
     */
    fun openConversation(id: Long?) {
        messagesJob?.cancel()
        attachmentsJob?.cancel()
        _state.value = _state.value.copy(
            currentConversationId = id,
            messages = emptyList(),
            attachments = emptyList(),
            previewNote = null,
            reviewPreview = null
        )
        if (id == null) return
        messagesJob = viewModelScope.launch {
            repository.messages(id).collectLatest { messages ->
                // Suggestions come from the most recent assistant reply
                val latestSuggestions = messages.lastOrNull { it.role == "assistant" }
                    ?.let { repository.parseSuggestions(it.text) }
                    ?: emptyList()
                // For example, with messages user, assistant A, user, the suggestions come from A;
                // with no assistant reply they become an empty list.
                _state.value = _state.value.copy(messages = messages, suggestions = latestSuggestions)
            }
        }
        attachmentsJob = viewModelScope.launch {
            repository.attachments(id).collectLatest { attachments ->
                _state.value = _state.value.copy(attachments = attachments)
            }
        }
    }

    fun loadNote(id: Long): Job = viewModelScope.launch {
        val note = repository.note(id)
        _state.value = _state.value.copy(previewNote = note)
    }

    fun dismissNote() {
        _state.value = _state.value.copy(previewNote = null)
    }

    fun loadReviewPreview(): Job = viewModelScope.launch {
        _state.value = _state.value.copy(
            reviewPreview = "将发送：考试倒计时、学习目标、近7日时长、近30日科目分布、进行中计划进度、错题数量与标签。不会发送笔记正文和图片。"
        )
    }

    fun dismissReview() {
        _state.value = _state.value.copy(reviewPreview = null)
    }

    fun send(text: String, images: List<String> = emptyList()) {
        launchSend { repository.send(_state.value.currentConversationId, text, images) }
    }

    fun analyzeNote(images: List<String>) {
        // The note is captured here before dismissNote clears previewNote, so the request still
        // gets it.
        val note = _state.value.previewNote ?: return
        launchSend { repository.analyzeNote(note, images) }
        dismissNote()
    }

    fun requestReview(includeRecentChats: Boolean) {
        launchSend { repository.requestReviewPlan(includeRecentChats) }
        dismissReview()
    }

    /**
     * A call made while sending is true returns without doing anything. On success, the returned
     * id is opened, which restarts its collectors. On failure, the error message, or a fallback
     * text, becomes the notice. The sending flag is reset after either outcome.
     */
    private fun launchSend(block: suspend () -> Result<Long>) {
        if (_state.value.sending) return
        viewModelScope.launch {
            _state.value = _state.value.copy(sending = true, notice = null)
            val result = block()
            result.onSuccess { conversationId -> openConversation(conversationId) }
            result.onFailure { error -> _state.value = _state.value.copy(notice = error.message ?: "请求失败") }
            _state.value = _state.value.copy(sending = false)
        }
    }

    fun saveAsNote(text: String): Job = viewModelScope.launch {
        repository.saveAnswerAsNote(text)
        // The notice is set only after the repository call has returned.
        _state.value = _state.value.copy(notice = "已保存为知识点笔记")
    }

    fun importSuggestions(items: List<ReviewSuggestion>): Job = viewModelScope.launch {
        repository.importSuggestions(items)
        _state.value = _state.value.copy(notice = "已导入 ${items.size} 条学习计划")
    }

    fun deleteConversation(id: Long): Job = viewModelScope.launch {
        repository.deleteConversation(id)
        // The view is closed only when the deleted conversation is the one that is open.
        if (_state.value.currentConversationId == id) openConversation(null)
    }

    fun clearAll(): Job = viewModelScope.launch {
        repository.clearAll()
        openConversation(null)
        // The notice is set after openConversation, which leaves notice unchanged, so the message
        // is kept.
        _state.value = _state.value.copy(notice = "聊天记录已清空")
    }

    fun consumeNotice() {
        _state.value = _state.value.copy(notice = null)
    }
}
