package com.study.kaoyanbuddy.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** AI 对话；deletedAt 非 0 表示已软删除。 */
@Entity(tableName = "ai_conversations", indices = [Index("updatedAt")])
data class AiConversationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val provider: String,
    val model: String,
    val createdAt: Long,
    val updatedAt: Long,
    val isPinned: Boolean = false,
    val isStarred: Boolean = false,
    val deletedAt: Long = 0
)
