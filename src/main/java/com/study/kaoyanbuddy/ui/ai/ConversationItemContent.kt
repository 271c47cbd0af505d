/*
 * Builds a column-scoped composable lambda for one conversation row, with its delete button wired
 * through a DeleteConversationAction that passes the conversation's id back to onDelete.
 */
package com.study.kaoyanbuddy.ui.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.study.kaoyanbuddy.data.db.entity.AiConversationEntity

// Card content for one saved conversation: title and model on the left, a delete button on the right.
fun ConversationItemContent(
  onDelete: Function1<Long, Unit>,
  conversation: AiConversationEntity,
): @Composable ColumnScope.() -> Unit = {
  Row(
    modifier = Modifier.fillMaxWidth().padding(14.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight(1f) gives the text column whatever width remains after the icon button is measured,
    // so a long title cannot push the button out of the row.
    Column(modifier = Modifier.weight(1.0f)) {
      Text(
        text = conversation.title,
        fontWeight = FontWeight.Medium,
      )
      // The subtitle joins the model name with a fixed on-device storage label.
      Text(
        text = conversation.model + " · 本机长期保存",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
      )
    }
    // Keyed on both onDelete and conversation, so the same action object is reused across
    // recompositions until either one changes, giving IconButton a stable onClick.
    val onClick = remember(onDelete, conversation) {
      DeleteConversationAction(onDelete, conversation)
    }
    IconButton(onClick = onClick) {
      Icon(Icons.Default.Delete, contentDescription = null)
    }
  }
}
