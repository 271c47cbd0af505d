/*
 * Room queries for AI chat conversations, their messages and their attachments. The observe
 * methods return Flows that re-emit when their tables change, while the suspend methods do
 * one-shot reads and writes. The listing queries skip rows whose deletedAt is nonzero, so such
 * rows stay stored but drop out of the lists. deleteAll and deleteConversation remove rows
 * outright.
 */
package com.study.kaoyanbuddy.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.study.kaoyanbuddy.data.db.entity.AiAttachmentEntity
import com.study.kaoyanbuddy.data.db.entity.AiConversationEntity
import com.study.kaoyanbuddy.data.db.entity.AiMessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface AiChatDao {
    /**
     * Pinned conversations come first, then starred ones, then the most recently updated. The
     * flags sort descending, so true (stored as 1) comes before false (0).
     */
    @Query("SELECT * FROM ai_conversations WHERE deletedAt = 0 ORDER BY isPinned DESC, isStarred DESC, updatedAt DESC")
    fun observeConversations(): Flow<List<AiConversationEntity>>

    @Query("SELECT * FROM ai_messages WHERE conversationId = :conversationId AND deletedAt = 0 ORDER BY createdAt ASC")
    fun observeMessages(conversationId: Long): Flow<List<AiMessageEntity>>

    @Query("SELECT * FROM ai_attachments WHERE conversationId = :conversationId AND deletedAt = 0 ORDER BY createdAt ASC")
    fun observeAttachments(conversationId: Long): Flow<List<AiAttachmentEntity>>

    /**
     * Returns the new row id.
     */
    @Insert
    suspend fun insertConversation(entity: AiConversationEntity): Long

    @Update
    suspend fun updateConversation(entity: AiConversationEntity)

    @Insert
    suspend fun insertMessage(entity: AiMessageEntity): Long

    @Update
    suspend fun updateMessage(entity: AiMessageEntity)

    @Insert
    suspend fun insertAttachments(entities: List<AiAttachmentEntity>)

    @Query("DELETE FROM ai_conversations")
    suspend fun deleteAll()

    /**
     * This query and the by-id lookups below do not filter on deletedAt, so they also return rows
     * hidden from the observed lists.
     */
    @Query("SELECT * FROM ai_conversations")
    suspend fun conversationsOnce(): List<AiConversationEntity>

    @Query("SELECT * FROM ai_conversations WHERE id = :id")
    suspend fun conversation(id: Long): AiConversationEntity?

    @Query("DELETE FROM ai_conversations WHERE id = :id")
    suspend fun deleteConversation(id: Long)

    /**
     * Returns the newest limit messages, newest first; a caller needing chronological order must
     * reverse the list. For example, limit 20 on a 50-message chat yields messages 50 down to 31.
     */
    @Query("SELECT * FROM ai_messages WHERE conversationId = :conversationId AND deletedAt = 0 ORDER BY createdAt DESC LIMIT :limit")
    suspend fun recentMessages(conversationId: Long, limit: Int): List<AiMessageEntity>

    /**
     * This query spans every conversation and filters only on deletedAt.
     */
    @Query("SELECT * FROM ai_messages WHERE deletedAt = 0 ORDER BY createdAt DESC LIMIT :limit")
    suspend fun recentCompletedMessages(limit: Int): List<AiMessageEntity>

    @Query("SELECT * FROM ai_messages WHERE id = :id")
    suspend fun message(id: Long): AiMessageEntity?

    @Query("SELECT localPath FROM ai_attachments WHERE conversationId = :conversationId")
    suspend fun attachmentPathsForConversation(conversationId: Long): List<String>

    /**
     * Returns the paths of every attachment across all conversations, including soft-deleted ones.
     */
    @Query("SELECT localPath FROM ai_attachments")
    suspend fun allAttachmentPaths(): List<String>
}
