/*
 * Declares the Room database and hands out one shared instance of it. Its four abstract accessors
 * give the DAOs for songs, setlists, annotations and song parts. getDatabase builds the database
 * on the first call, registering the whole chain of schema migrations from version 1 upward.
 */
package com.norvetra.data.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.norvetra.data.local.dao.AnnotationDao
import com.norvetra.data.local.dao.SetlistDao
import com.norvetra.data.local.dao.SongDao
import com.norvetra.data.local.dao.SongPartDao
import com.norvetra.data.local.migrations.MIGRATION_1_2
import com.norvetra.data.local.migrations.MIGRATION_2_3
import com.norvetra.data.local.migrations.MIGRATION_3_4
import com.norvetra.data.local.migrations.MIGRATION_4_5
import com.norvetra.data.local.migrations.MIGRATION_5_6
import com.norvetra.data.local.migrations.MIGRATION_6_7
import com.norvetra.data.local.migrations.MIGRATION_7_8
import com.norvetra.data.local.migrations.MIGRATION_8_9
import com.norvetra.data.local.migrations.MIGRATION_9_10

/**
 * The app's Room database (version 10). AppDatabase_Impl is its implementation; Room finds it by
 * name.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun songDao(): SongDao
    abstract fun setlistDao(): SetlistDao
    abstract fun annotationDao(): AnnotationDao
    abstract fun songPartDao(): SongPartDao

    companion object {
        /**
         * Volatile makes an instance written inside the lock visible to threads that read it on
         * the unlocked fast path.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * One instance per process, shared by the app and the sync worker.
         */
        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Checked again inside the lock, so two threads racing past the first null check
                // build only one database. Using the application context keeps the singleton from
                // holding on to an activity. Every step from 1 to 10 is listed, so a file at any
                // older version can be migrated on open.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "norvetra_database")
                    .addMigrations(
                        MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
                        MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10
                    )
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
