/*
 * Checks that a database file written by raw SQL at schema version 1 is upgraded when AppDatabase
 * opens it, keeping its rows and filling the newer columns. The test resets the singleton, builds
 * the old tables at the same path getDatabase uses, stamps version 1, and closes the connection.
 * Only then does it open through AppDatabase, so the migrations run on that file.
 */
package com.norvetra.data.local

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.norvetra.data.context
import com.norvetra.data.resetDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MigrationTest {
    @Test fun aVersionOneDatabaseOpensAtVersionTenWithItsRows() = runBlocking {
        resetDatabase()
        // After resetDatabase the databases directory may not exist yet, and SQLite will not
        // create missing parent directories.
        val file = context.getDatabasePath("norvetra_database").apply { parentFile!!.mkdirs() }
        // use closes this raw connection before AppDatabase opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            listOf(
                "CREATE TABLE songs (id TEXT NOT NULL, title TEXT NOT NULL, artist TEXT, genre TEXT, album TEXT, tags TEXT NOT NULL, fileUri TEXT NOT NULL, fileType TEXT NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(id))",
                "CREATE TABLE setlists (id TEXT NOT NULL, name TEXT NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(id))",
                "CREATE TABLE setlist_songs (setlistId TEXT NOT NULL, songId TEXT NOT NULL, sortOrder INTEGER NOT NULL, PRIMARY KEY(setlistId, songId), FOREIGN KEY(setlistId) REFERENCES setlists(id) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(songId) REFERENCES songs(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
                "CREATE INDEX index_setlist_songs_setlistId ON setlist_songs (setlistId)",
                "CREATE INDEX index_setlist_songs_songId ON setlist_songs (songId)",
                "INSERT INTO songs VALUES ('s1', 'Footprints', 'Shorter', NULL, NULL, '', 'content://docs/f.pdf', 'PDF', 10, 20)",
                "INSERT INTO setlists VALUES ('l1', 'Gig', 10, 30)",
                "INSERT INTO setlist_songs VALUES ('l1', 's1', 0)",
            ).forEach(v1::execSQL)
            // Sets SQLite's user_version, which the opener reads as the version to migrate from.
            v1.version = 1
        }

        val db = AppDatabase.getDatabase(context)
        val song = db.songDao().getSongByIdSync("s1")!!
        // The migrated song gets syncStatus PENDING_UPLOAD, and its syncLastModified is copied
        // from updatedAt (20). bpmTempo stays null.
        assertEquals(listOf<Any?>("Footprints", "Shorter", 20L, "PENDING_UPLOAD", 20L), listOf(song.title, song.artist, song.updatedAt, song.syncStatus, song.syncLastModified))
        assertNull(song.bpmTempo)
        val setlist = db.setlistDao().getSetlistById("l1")!!
        // In the same way, the setlist's syncLastModified takes its updatedAt of 30, and the new
        // description column is null.
        assertEquals(listOf<Any?>("Gig", null, 30L), listOf(setlist.name, setlist.description, setlist.syncLastModified))
        assertEquals(listOf("Footprints"), db.setlistDao().getSongsForSetlistStream("l1").first().map { it.title })
        // Shows that the annotations table exists after migration and starts empty.
        assertEquals(0, db.annotationDao().getAnnotationCountForSong("s1").first())
    }
}
