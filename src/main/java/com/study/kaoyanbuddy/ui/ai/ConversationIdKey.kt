/*
 * Returns each conversation's id, usable wherever an entity-to-Long function is expected.
 */
package com.study.kaoyanbuddy.ui.ai

import com.study.kaoyanbuddy.data.db.entity.AiConversationEntity

object ConversationIdKey : Function1<AiConversationEntity, Long> {
  override fun invoke(conversation: AiConversationEntity): Long = conversation.id
}
