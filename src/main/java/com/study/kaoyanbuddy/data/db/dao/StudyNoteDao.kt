/*
 * Room access to study notes. Both observed lists put the newest created note first, and
 * observeByKind keeps only notes whose kind equals the given string exactly.
 */
package com.study.kaoyanbuddy.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface StudyNoteDao {
    @Query("SELECT * FROM study_notes ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<StudyNoteEntity>>

    @Query("SELECT * FROM study_notes WHERE kind = :kind ORDER BY createdAt DESC")
    fun observeByKind(kind: String): Flow<List<StudyNoteEntity>>

    @Insert
    suspend fun insert(entity: StudyNoteEntity): Long

    @Update
    suspend fun update(entity: StudyNoteEntity)

    @Delete
    suspend fun delete(entity: StudyNoteEntity)

    @Query("SELECT * FROM study_notes WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): StudyNoteEntity?

    @Query("DELETE FROM study_notes")
    suspend fun deleteAll()

    /**
     * Returns an unordered snapshot of every note, unlike the observed lists.
     */
    @Query("SELECT * FROM study_notes")
    suspend fun getAllOnce(): List<StudyNoteEntity>
}
