/*
 * Declares the Room database over eight entity tables at schema version 4 and gives out one shared
 * instance through get, which also registers the migrations from versions 1, 2 and 3. Callers
 * reach each table through the abstract DAO accessors, which Room implements.
 */
package com.study.kaoyanbuddy.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.study.kaoyanbuddy.data.db.dao.AiChatDao
import com.study.kaoyanbuddy.data.db.dao.CheckInDao
import com.study.kaoyanbuddy.data.db.dao.PlanDailyProgressDao
import com.study.kaoyanbuddy.data.db.dao.StudyNoteDao
import com.study.kaoyanbuddy.data.db.dao.StudyPlanDao
import com.study.kaoyanbuddy.data.db.dao.StudySessionDao
import com.study.kaoyanbuddy.data.db.entity.AiAttachmentEntity
import com.study.kaoyanbuddy.data.db.entity.AiConversationEntity
import com.study.kaoyanbuddy.data.db.entity.AiMessageEntity
import com.study.kaoyanbuddy.data.db.entity.CheckInEntity
import com.study.kaoyanbuddy.data.db.entity.PlanDailyProgressEntity
import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity
import com.study.kaoyanbuddy.data.db.entity.StudyPlanEntity
import com.study.kaoyanbuddy.data.db.entity.StudySessionEntity
import com.study.kaoyanbuddy.data.db.migration.MIGRATION_1_2
import com.study.kaoyanbuddy.data.db.migration.MIGRATION_2_3
import com.study.kaoyanbuddy.data.db.migration.MIGRATION_3_4

/**
 * No destructive fallback is configured, so a database stored at version 1, 2 or 3 can only be
 * opened through the registered migrations. Raising this version therefore needs a matching
 * migration, or opening the database fails.
 */
@Database(
    entities = [
        StudySessionEntity::class,
        StudyNoteEntity::class,
        CheckInEntity::class,
        StudyPlanEntity::class,
        PlanDailyProgressEntity::class,
        AiConversationEntity::class,
        AiMessageEntity::class,
        AiAttachmentEntity::class
    ],
    version = 4,
    exportSchema = false
)
abstract class KaoyanDatabase : RoomDatabase() {
    /**
     * Each accessor returns a Room-generated DAO bound to this database.
     */
    abstract fun studySessionDao(): StudySessionDao
    abstract fun studyNoteDao(): StudyNoteDao
    abstract fun checkInDao(): CheckInDao
    abstract fun studyPlanDao(): StudyPlanDao
    abstract fun planDailyProgressDao(): PlanDailyProgressDao
    abstract fun aiChatDao(): AiChatDao

    companion object {
        @Volatile
        private var instance: KaoyanDatabase? = null

        /**
         * Double-checked locking: the fast path returns the cached instance without taking the
         * lock. The second null check inside synchronized stops two threads that both saw null
         * from each building a database.
         */
        fun get(context: Context): KaoyanDatabase =
            instance ?: synchronized(this) {
                // applicationContext keeps the long-lived singleton from holding on to a
                // short-lived Activity context passed by a caller.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    KaoyanDatabase::class.java,
                    "kaoyan.db"
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                    .build()
                    .also { instance = it }
            }
    }
}
