package com.study.kaoyanbuddy.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** 随消息发送的图片，localPath 指向应用私有目录中的副本。 */
@Entity(
    tableName = "ai_attachments",
    foreignKeys = [ForeignKey(entity = AiMessageEntity::class, parentColumns = ["id"], childColumns = ["messageId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("messageId"), Index("conversationId")]
)
data class AiAttachmentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val messageId: Long,
    val conversationId: Long,
    val localPath: String,
    val byteSize: Long,
    val selectedByUser: Boolean,
    val createdAt: Long = System.currentTimeMillis(),
    val deletedAt: Long = 0
)
