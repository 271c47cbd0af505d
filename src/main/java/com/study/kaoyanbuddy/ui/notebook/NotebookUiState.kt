package com.study.kaoyanbuddy.ui.notebook

import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity

/** 笔记本页 UI 状态。 */
data class NotebookUiState(
    val filterKind: String? = null,
    val query: String = "",
    val visibleNotes: List<StudyNoteEntity> = emptyList(),
    val allNotes: List<StudyNoteEntity> = emptyList(),
    val message: String? = null
)
