/*
 * Room schema migrations that move the database from version 1 to 4, one version step per object,
 * so a version-1 database is upgraded by running MIGRATION_1_2, MIGRATION_2_3 and MIGRATION_3_4 in
 * that order. Each step adds tables, indexes or a column with raw SQL, and that SQL must match the
 * entity definitions Room checks the schema against after migrating. Later steps depend on earlier
 * ones: version 3 alters the study_notes table created in version 2.
 */
package com.study.kaoyanbuddy.data.db.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Creates the notes table as it stood at version 2; IF NOT EXISTS lets the statement pass instead
 * of failing the migration when the table is already there.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `study_notes` (
                `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                `kind` TEXT NOT NULL,
                `title` TEXT NOT NULL,
                `body` TEXT NOT NULL,
                `subjectTag` TEXT NOT NULL,
                `knowledgeTags` TEXT NOT NULL,
                `createdAt` INTEGER NOT NULL,
                `updatedAt` INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // Index names follow Room's index_<table>_<column> pattern; a different name or a missing
        // index would fail Room's schema check after the migration.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_study_notes_kind` ON `study_notes` (`kind`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_study_notes_updatedAt` ON `study_notes` (`updatedAt`)")
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite accepts a NOT NULL column added by ALTER TABLE only if it has a non-null default,
        // so every existing note gets an empty imageUris string.
        db.execSQL("ALTER TABLE `study_notes` ADD COLUMN `imageUris` TEXT NOT NULL DEFAULT ''")
        // Holds one row per plan per day: the composite key rejects a second row with the same
        // planId and day, and deleting a plan cascades to its progress rows.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `plan_daily_progress` (
                `planId` INTEGER NOT NULL,
                `day` INTEGER NOT NULL,
                `completedAt` INTEGER NOT NULL,
                PRIMARY KEY(`planId`, `day`),
                FOREIGN KEY(`planId`) REFERENCES `study_plans`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_plan_daily_progress_day` ON `plan_daily_progress` (`day`)")
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // isPinned and isStarred are INTEGER columns because SQLite has no boolean type; deletedAt
        // is NOT NULL with no default, so every insert must supply it.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `ai_conversations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `provider` TEXT NOT NULL, `model` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `isPinned` INTEGER NOT NULL, `isStarred` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL)",
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ai_conversations_updatedAt` ON `ai_conversations` (`updatedAt`)")

        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `ai_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `conversationId` INTEGER NOT NULL, `role` TEXT NOT NULL, `text` TEXT NOT NULL, `status` TEXT NOT NULL, `errorMessage` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL, FOREIGN KEY(`conversationId`) REFERENCES `ai_conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ai_messages_conversationId` ON `ai_messages` (`conversationId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ai_messages_createdAt` ON `ai_messages` (`createdAt`)")

        // Attachments cascade only from their message, and conversationId is indexed but has no
        // foreign key, so deleting a conversation removes its attachments only through the cascade
        // on its messages.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `ai_attachments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `messageId` INTEGER NOT NULL, `conversationId` INTEGER NOT NULL, `localPath` TEXT NOT NULL, `byteSize` INTEGER NOT NULL, `selectedByUser` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL, FOREIGN KEY(`messageId`) REFERENCES `ai_messages`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ai_attachments_messageId` ON `ai_attachments` (`messageId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ai_attachments_conversationId` ON `ai_attachments` (`conversationId`)")
    }
}
