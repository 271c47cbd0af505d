/*
 * Zero-argument handler that passes the captured conversation's id to onOpen whenever invoked.
 */
package com.study.kaoyanbuddy.ui.ai

import com.study.kaoyanbuddy.data.db.entity.AiConversationEntity

class OpenConversationAction(
  private val onOpen: Function1<Long, Unit>,
  private val conversation: AiConversationEntity,
) : Function0<Unit> {
  override fun invoke() {
    onOpen(conversation.id)
  }
}
