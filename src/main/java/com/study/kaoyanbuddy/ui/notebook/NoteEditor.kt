/*
 * Form for a single note: kind chips, four text fields, an image strip, and save and cancel
 * buttons. Every field is remembered state seeded once from note, so showing another note needs
 * the caller to key this composable, as NotebookRoute does. Picked images go through
 * vm.importImages, whose callback appends the stored Uri strings to images. Removing an image
 * moves its Uri from images to removed. Save builds an entity and passes it with the removed list
 * to onSave; cancel only calls onCancel and drops both lists.
 */
package com.study.kaoyanbuddy.ui.notebook

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.study.kaoyanbuddy.data.NoteImageStore
import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity

/**
 * Edits [note], or a new note of [newKind] when [note] is null. Removed images are only deleted
 * from storage when the note is saved.
 */
@Composable
internal fun NoteEditor(
    note: StudyNoteEntity?,
    newKind: String,
    vm: NotebookViewModel,
    onSave: (StudyNoteEntity, List<String>) -> Unit,
    onCancel: () -> Unit,
    onPreviewImages: (List<String>, Int) -> Unit
) {
    // Seeded only on the first composition; later changes to note are not picked up without a new
    // key.
    var kind by remember { mutableStateOf(note?.kind ?: newKind) }
    var title by remember { mutableStateOf(note?.title ?: "") }
    var body by remember { mutableStateOf(note?.body ?: "") }
    var subjectTag by remember { mutableStateOf(note?.subjectTag ?: "") }
    var knowledgeTags by remember { mutableStateOf(note?.knowledgeTags ?: "") }
    // A snapshot state list makes each add or removal recompose the strip. A new note parses an
    // empty string.
    val images = remember { mutableStateListOf<String>().apply { addAll(NoteImageStore.parseList(note?.imageUris ?: "")) } }
    // Uris removed during this session, kept apart from images so they reach onSave. They are
    // forgotten if the editor is cancelled.
    val removed = remember { mutableStateListOf<String>() }

    // The picker returns the chosen content Uris. importImages returns early on an empty list, so
    // cancelling the picker changes nothing. Otherwise the copy runs in the view model's
    // coroutine, and only the successfully stored strings are appended here.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        vm.importImages(uris) { added -> images.addAll(added) }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(if (note == null) "新建笔记" else "编辑笔记", style = MaterialTheme.typography.titleLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            noteKinds.forEach { (k, label) ->
                FilterChip(selected = kind == k, onClick = { kind = k }, label = { Text(label) })
            }
        }
        OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("标题") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = body, onValueChange = { body = it }, label = { Text("正文") }, modifier = Modifier.fillMaxWidth(), minLines = 4)
        OutlinedTextField(value = subjectTag, onValueChange = { subjectTag = it }, label = { Text("科目") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(value = knowledgeTags, onValueChange = { knowledgeTags = it }, label = { Text("知识点标签") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        // PickImagesAction builds the click handler from the launcher.
        OutlinedButton(onClick = PickImagesAction(pickImages)) { Text("添加图片") }
        if (images.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items come from a copy of the list. A tap hands preview a fresh copy and the
                // tapped position, so the third thumbnail opens the preview at index 2, and later
                // edits do not change the list the dialog holds.
                itemsIndexed(images.toList()) { idx, uri ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        AsyncImage(
                            model = uri,
                            contentDescription = "图片",
                            modifier = Modifier
                                .size(76.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .clickable { onPreviewImages(images.toList(), idx) },
                            contentScale = ContentScale.Crop
                        )
                        // remove drops the first equal entry only. The Uri is then recorded so the
                        // save can pass it on.
                        TextButton(onClick = {
                            images.remove(uri)
                            removed.add(uri)
                        }) { Text("移除") }
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Text is trimmed only here, and a blank title is not rejected by the editor. When
            // editing, copy keeps the id and every field not named, such as the timestamps. A new
            // note is sent with id 0 and both timestamps 0.
            Button(onClick = {
                val entity = note?.copy(
                    kind = kind,
                    title = title.trim(),
                    body = body.trim(),
                    subjectTag = subjectTag.trim(),
                    knowledgeTags = knowledgeTags.trim(),
                    imageUris = NoteImageStore.joinList(images)
                ) ?: StudyNoteEntity(
                    id = 0L,
                    kind = kind,
                    title = title.trim(),
                    body = body.trim(),
                    subjectTag = subjectTag.trim(),
                    knowledgeTags = knowledgeTags.trim(),
                    imageUris = NoteImageStore.joinList(images),
                    createdAt = 0L,
                    updatedAt = 0L
                )
                onSave(entity, removed.toList())
            }) { Text("保存") }
            OutlinedButton(onClick = onCancel) { Text("取消") }
        }
    }
}
