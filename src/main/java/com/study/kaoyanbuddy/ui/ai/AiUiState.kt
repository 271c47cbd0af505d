package com.study.kaoyanbuddy.ui.ai

import com.study.kaoyanbuddy.ai.AiProviderConfig
import com.study.kaoyanbuddy.ai.ReviewSuggestion
import com.study.kaoyanbuddy.data.db.entity.AiAttachmentEntity
import com.study.kaoyanbuddy.data.db.entity.AiConversationEntity
import com.study.kaoyanbuddy.data.db.entity.AiMessageEntity
import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity

/** AI 助学页 UI 状态。currentConversationId 为 null 表示未打开对话；notice 为 null 表示无提示。 */
data class AiUiState(
    val config: AiProviderConfig = AiProviderConfig(),
    val conversations: List<AiConversationEntity> = emptyList(),
    val currentConversationId: Long? = null,
    val messages: List<AiMessageEntity> = emptyList(),
    val attachments: List<AiAttachmentEntity> = emptyList(),
    val suggestions: List<ReviewSuggestion> = emptyList(),
    val previewNote: StudyNoteEntity? = null,
    val reviewPreview: String? = null,
    val sending: Boolean = false,
    val notice: String? = null,
)
