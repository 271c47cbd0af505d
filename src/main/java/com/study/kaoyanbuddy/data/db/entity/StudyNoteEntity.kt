package com.study.kaoyanbuddy.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** 笔记：kind 为 WRONG（错题）、KNOWLEDGE（知识点）或 MEMO（随手记）；imageUris 以 | 分隔。 */
@Entity(tableName = "study_notes", indices = [Index("kind"), Index("updatedAt")])
data class StudyNoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val kind: String,
    val title: String,
    val body: String,
    val subjectTag: String,
    val knowledgeTags: String,
    val imageUris: String = "",
    val createdAt: Long,
    val updatedAt: Long
)
