/*
 * Renders one study note as a card with its title, a kind and subject line, optional tags, a body
 * preview, image thumbnails, and edit, delete and AI buttons. The caller supplies the handler for
 * every button. Kind codes are turned into labels through noteKinds, the same list that the editor
 * chips and the list filter iterate. The note's images are stored as one string, which
 * NoteImageStore.parseList splits on each composition.
 */
package com.study.kaoyanbuddy.ui.notebook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.study.kaoyanbuddy.data.NoteImageStore
import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity

/** Note kinds in display order, with their labels. */
internal val noteKinds = listOf("WRONG" to "错题", "KNOWLEDGE" to "知识点", "MEMO" to "随手记")

/**
 * An unknown code falls back to the code itself, so "MEMO" shows as 随手记 but "EXAM" shows as
 * "EXAM".
 */
internal fun noteKindLabel(kind: String): String =
    noteKinds.firstOrNull { it.first == kind }?.second ?: kind

@Composable
internal fun NoteCard(
    note: StudyNoteEntity,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onAnalyze: () -> Unit,
    onPreviewImages: (List<String>, Int) -> Unit
) {
    val images = NoteImageStore.parseList(note.imageUris)
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(note.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Blank parts are dropped before joining. Kind "WRONG" with subject "数学" gives "错题 ·
            // 数学", and with a blank subject just "错题", with no dangling separator.
            Text(
                listOf(noteKindLabel(note.kind), note.subjectTag).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary
            )
            if (note.knowledgeTags.isNotBlank()) {
                Text("标签：${note.knowledgeTags}", style = MaterialTheme.typography.bodySmall)
            }
            if (note.body.isNotBlank()) {
                // The preview is cut at four lines with an ellipsis; the full text appears only in
                // the editor.
                Text(note.body, style = MaterialTheme.typography.bodyMedium, maxLines = 4, overflow = TextOverflow.Ellipsis)
            }
            // The strip is composed only when at least one image parsed. NoteImageRow is called
            // inside the LazyRow scope with the whole list and the preview callback.
            if (images.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    NoteImageRow(images = images, onPreviewImages = onPreviewImages)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onEdit) { Text("编辑") }
                TextButton(onClick = onDelete) { Text("删除") }
                TextButton(onClick = onAnalyze) { Text("AI 解析") }
            }
        }
    }
}
