/*
 * Keeps the notebook screen state in one StateFlow and runs repository work in viewModelScope. Two
 * collections feed it. One keeps allNotes as every note. The other is replaced on each setFilter;
 * it stores the chosen kind's notes in kindNotes and writes visibleNotes after applying the search
 * text. setQuery refilters kindNotes at once, and save and delete call onDataChanged and post a
 * message that the UI clears with clearMessage.
 */
package com.study.kaoyanbuddy.ui.notebook

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.study.kaoyanbuddy.data.NoteImageStore
import com.study.kaoyanbuddy.data.StudyRepository
import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NotebookViewModel(
    application: Application,
    private val repository: StudyRepository,
    private val onDataChanged: () -> Unit = {},
) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(NotebookUiState())
    val state: StateFlow<NotebookUiState> = _state.asStateFlow()

    /** Notes of the current kind filter, before the search text is applied. */
    private var kindNotes: List<StudyNoteEntity> = emptyList()
    // Only one kind collection runs at a time. The old job is cancelled before a new one starts,
    // so late emissions for a previous kind cannot overwrite visibleNotes.
    private var kindJob: Job? = null

    // Property initializers above run before this block, so kindNotes and kindJob are already set
    // when setFilter(null) starts the initial all-notes collection.
    init {
        viewModelScope.launch {
            repository.observeNotes().collect { notes ->
                _state.update { it.copy(allNotes = notes) }
            }
        }
        setFilter(null)
    }

    /** A null kind shows every note. */
    fun setFilter(kind: String?) {
        _state.update { it.copy(filterKind = kind) }
        kindJob?.cancel()
        kindJob = viewModelScope.launch {
            val flow = if (kind == null) repository.observeNotes() else repository.observeNotes(kind)
            flow.collect { notes ->
                kindNotes = notes
                // The query is read from the current state inside update, so a search typed
                // earlier still applies after a filter change.
                _state.update { it.copy(visibleNotes = matching(notes, it.query)) }
            }
        }
    }

    fun setQuery(text: String) {
        // Query and visibleNotes change in a single update, so observers never see one without the
        // other.
        _state.update { it.copy(query = text, visibleNotes = matching(kindNotes, text)) }
    }

    fun saveNote(entity: StudyNoteEntity, removedImageUris: List<String>) {
        viewModelScope.launch {
            repository.saveNote(entity, removedImageUris)
            onDataChanged()
            _state.update { it.copy(message = "已保存") }
        }
    }

    fun deleteNote(note: StudyNoteEntity) {
        viewModelScope.launch {
            repository.deleteNote(note)
            onDataChanged()
            _state.update { it.copy(message = "已删除") }
        }
    }

    /** Copies picked images into app storage and hands back the stored Uri strings. */
    fun importImages(uris: List<Uri>, onImported: (List<String>) -> Unit) {
        // Nothing is launched for an empty pick, and onImported is not called.
        if (uris.isEmpty()) return
        viewModelScope.launch {
            val app = getApplication<Application>()
            // mapNotNull drops Uris whose import returned null. With 3 picked and 1 failing, 2
            // strings are handed back along with the partial-failure message.
            val imported = uris.mapNotNull { NoteImageStore.importImage(app, it) }
            if (imported.size < uris.size) {
                _state.update { it.copy(message = "部分图片导入失败") }
            }
            onImported(imported)
        }
    }

    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }

    // Trims the query, then keeps notes where any of the four text fields contains it, ignoring
    // case. " LINEAR " matches the title "linear algebra", and a blank query returns the list
    // unchanged.
    private fun matching(notes: List<StudyNoteEntity>, query: String): List<StudyNoteEntity> {
        val q = query.trim()
        if (q.isEmpty()) return notes
        return notes.filter { n ->
            n.title.contains(q, ignoreCase = true) ||
                n.body.contains(q, ignoreCase = true) ||
                n.subjectTag.contains(q, ignoreCase = true) ||
                n.knowledgeTags.contains(q, ignoreCase = true)
        }
    }
}
