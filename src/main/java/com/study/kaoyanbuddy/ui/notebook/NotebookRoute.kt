/*
 * Connects NotebookViewModel to one of two views, the filtered list or the note editor, and layers
 * a snackbar and an image preview dialog on top. Two states drive the switch: editorNote holds the
 * note being edited and creatingKind the kind of a new note, and either being non-null means
 * editing. Handlers built from these states (save, clear, preview selection) are passed down as
 * callbacks. Each view-model message is shown once in the snackbar and then cleared.
 */
package com.study.kaoyanbuddy.ui.notebook

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity
import com.study.kaoyanbuddy.ui.KaoyanViewModelFactory

/**
 * Notebook screen: the filtered note list, the editor (shown in place of the list while a note is
 * edited or created) and the image preview. openNoteSolver receives a note id for the AI screen.
 */
@Composable
fun NotebookRoute(
    factory: KaoyanViewModelFactory,
    openNoteSolver: (Long) -> Unit,
) {
    val vm: NotebookViewModel = viewModel(factory = factory)
    // Kept as a State rather than its value because NotebookListContent receives the State itself.
    val uiState = vm.state.collectAsState()
    val editorNote = remember { mutableStateOf<StudyNoteEntity?>(null) }
    val creatingKind = remember { mutableStateOf<String?>(null) }
    val previewImages = remember { mutableStateOf<List<String>>(emptyList()) }
    // An int state lets the dialog page in place. An empty previewImages means no dialog is shown.
    val previewIndex = remember { mutableIntStateOf(0) }
    val snackbar = remember { SnackbarHostState() }

    val message = uiState.value.message
    // Keyed on the text, and showSnackbar suspends until the bar is dismissed. clearMessage then
    // sets null, so the same text can be shown again later. A different message arriving during a
    // show restarts the effect and cancels the current bar.
    LaunchedEffect(message) {
        if (message != null) {
            snackbar.showSnackbar(message)
            vm.clearMessage()
        }
    }

    val editing = editorNote.value != null || creatingKind.value != null
    // Back is intercepted only while editing, and it closes the editor the same way Cancel does.
    // On the list, back falls through to the normal handler.
    BackHandler(enabled = editing, onBack = ClearEditorAction(editorNote, creatingKind))

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            if (editing) {
                // Keying on the note id and new kind disposes the editor and its remembered fields
                // whenever a different note or kind is opened, so text from the previous note does
                // not carry over.
                key(editorNote.value?.id, creatingKind.value) {
                    NoteEditor(
                        note = editorNote.value,
                        newKind = creatingKind.value ?: "WRONG",
                        vm = vm,
                        onSave = SaveNoteAction(vm, editorNote, creatingKind),
                        onCancel = ClearEditorAction(editorNote, creatingKind),
                        onPreviewImages = PreviewSelectionAction(previewImages, previewIndex)
                    )
                }
            } else {
                NotebookList(
                    uiState = uiState.value,
                    vm = vm,
                    onCreate = {
                        editorNote.value = null
                        creatingKind.value = uiState.value.filterKind ?: "WRONG"
                    }
                ) {
                    // NotebookListContent returns a LazyListScope extension, and invoking it with
                    // this adds its items to the LazyColumn that NotebookList builds.
                    NotebookListContent(
                        uiState = uiState,
                        onAnalyzeNote = openNoteSolver,
                        editorNote = editorNote,
                        creatingKind = creatingKind,
                        vm = vm,
                        previewImages = previewImages,
                        previewIndex = previewIndex
                    )(this)
                }
            }
        }
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter))
    }

    // Dismissing empties the list, which removes the dialog and keeps its non-empty precondition
    // true whenever it is composed.
    if (previewImages.value.isNotEmpty()) {
        ImagePreviewDialog(
            images = previewImages.value,
            indexState = previewIndex,
            onDismiss = { previewImages.value = emptyList() }
        )
    }
}

/**
 * Header, search field and kind chips above a LazyColumn that takes content unchanged and fills
 * the remaining height.
 */
@Composable
private fun NotebookList(
    uiState: NotebookUiState,
    vm: NotebookViewModel,
    onCreate: () -> Unit,
    content: LazyListScope.() -> Unit
) {
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("笔记本", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            Button(onClick = onCreate) { Text("新建笔记") }
        }
        // Every keystroke calls setQuery, which refilters in memory without a repository call.
        OutlinedTextField(
            value = uiState.query,
            onValueChange = vm::setQuery,
            label = { Text("搜索笔记") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // 全部 maps to a null filter, which the view model treats as every note.
            FilterChip(selected = uiState.filterKind == null, onClick = { vm.setFilter(null) }, label = { Text("全部") })
            noteKinds.forEach { (k, label) ->
                FilterChip(selected = uiState.filterKind == k, onClick = { vm.setFilter(k) }, label = { Text(label) })
            }
        }
        // The two empty texts tell apart no notes at all (allNotes empty) from notes hidden by the
        // kind filter or search.
        if (uiState.visibleNotes.isEmpty()) {
            Text(
                if (uiState.allNotes.isEmpty()) "还没有笔记" else "没有符合条件的笔记",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 24.dp)
            )
        }
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), content = content)
    }
}
