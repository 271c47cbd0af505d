package com.study.kaoyanbuddy.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** AI 对话中的一条消息；status 为 SENDING、DONE 或 ERROR。 */
@Entity(
    tableName = "ai_messages",
    foreignKeys = [ForeignKey(entity = AiConversationEntity::class, parentColumns = ["id"], childColumns = ["conversationId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("conversationId"), Index("createdAt")]
)
data class AiMessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val conversationId: Long,
    val role: String,
    val text: String,
    val status: String = "DONE",
    val errorMessage: String = "",
    val createdAt: Long,
    val deletedAt: Long = 0
)
