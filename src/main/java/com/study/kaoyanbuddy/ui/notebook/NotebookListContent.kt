/*
 * Fills a lazy list with one NoteCard per visible note from the current UI state, and wires each
 * card's callbacks to shared Compose state and the view model. Editing stores the chosen note and
 * clears the creating kind. Image preview stores the image list and the starting index. Delete and
 * analyze go to the view model and to the id callback.
 */
package com.study.kaoyanbuddy.ui.notebook

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity

internal class NotebookListContent(
    private val uiState: State<NotebookUiState>,
    private val onAnalyzeNote: (Long) -> Unit,
    private val editorNote: MutableState<StudyNoteEntity?>,
    private val creatingKind: MutableState<String?>,
    private val vm: NotebookViewModel,
    private val previewImages: MutableState<List<String>>,
    private val previewIndex: MutableIntState
) : (LazyListScope) -> Unit {
    override fun invoke(
        lazyColumn: LazyListScope
    ) {
        // Keying items by note id keeps each item's identity stable when notes are added, removed
        // or reordered.
        lazyColumn.items(
            uiState.value.visibleNotes,
            key = { it.id }
        ) { note ->
            NoteCard(
                note = note,
                onEdit = {
                    editorNote.value = note
                    creatingKind.value = null
                },
                onDelete = { vm.deleteNote(note) },
                onAnalyze = { onAnalyzeNote(note.id) },
                onPreviewImages = { images, index ->
                    previewImages.value = images
                    previewIndex.intValue = index
                }
            )
        }
    }
}
