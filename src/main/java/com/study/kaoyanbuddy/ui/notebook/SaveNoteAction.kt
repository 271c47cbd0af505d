/*
 * Passes the note and the list of removed strings to the view model's save, then closes the editor
 * by nulling both editor state fields.
 */
package com.study.kaoyanbuddy.ui.notebook

import androidx.compose.runtime.MutableState

import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity

internal class SaveNoteAction(
    private val vm: NotebookViewModel,
    private val editorNote: MutableState<StudyNoteEntity?>,
    private val creatingKind: MutableState<String?>
) : (StudyNoteEntity, List<String>) -> Unit {
    override fun invoke(
        entity: StudyNoteEntity,
        removed: List<String>
    ) {
        vm.saveNote(entity, removed)
        editorNote.value = null
        creatingKind.value = null
    }
}
