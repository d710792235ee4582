/*
 * Upgrades schema 3 to 4 by creating song_parts, which ties each song to files tagged with an
 * instrument role.
 */
package com.norvetra.data.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // ON DELETE CASCADE removes a song's parts when its song row is deleted, if foreign key
        // enforcement is on.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS song_parts (
                id TEXT PRIMARY KEY NOT NULL,
                song_id TEXT NOT NULL,
                instrument_role TEXT NOT NULL,
                file_uri TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                FOREIGN KEY(song_id) REFERENCES songs(id) ON DELETE CASCADE
            )
        """)
        db.execSQL("CREATE INDEX IF NOT EXISTS index_song_parts_song_id ON song_parts (song_id)")
        // At most one part per role per song; inserting a duplicate pair fails.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_song_parts_song_id_instrument_role ON song_parts (song_id, instrument_role)")
    }
}
