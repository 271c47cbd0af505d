/*
 * Resets editor state by nulling both the edited note and the creating kind, so it works as any
 * no-argument callback.
 */
package com.study.kaoyanbuddy.ui.notebook

import androidx.compose.runtime.MutableState

import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity

internal class ClearEditorAction(
    private val editorNote: MutableState<StudyNoteEntity?>,
    private val creatingKind: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        editorNote.value = null
        creatingKind.value = null
    }
}
