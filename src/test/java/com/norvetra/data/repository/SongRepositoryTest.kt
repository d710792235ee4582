/*
 * Tests SongRepository against a fresh database: adding, searching, editing and tuning songs, the
 * order of its duplicate checks, soft deletion, and resolving a sync conflict. Each test starts
 * with a new database and repository, and songs are built with the shared song helper. Sync state
 * is set straight through the DAO where a test needs a SYNCED or CONFLICT row.
 */
package com.norvetra.data.repository

import android.app.Application
import com.norvetra.data.freshDatabase
import com.norvetra.data.local.AppDatabase
import com.norvetra.data.local.entities.SyncStatus
import com.norvetra.data.repository.SongRepository.AddSongResult
import com.norvetra.data.repository.SongRepository.DuplicateReason
import com.norvetra.data.song
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SongRepositoryTest {
    private lateinit var db: AppDatabase
    private lateinit var songs: SongRepository

    /**
     * No runBlocking here, since no suspend call is made.
     */
    @Before fun setUp() {
        db = freshDatabase()
        songs = SongRepository(db.songDao())
    }

    @Test fun songsAreStoredSearchedEditedAndTuned() = runBlocking {
        songs.addSong(song("a", "Autumn Leaves", "Kosma", genre = "Jazz"))
        songs.addSong(song("b", "Blue Bossa", tags = listOf("latin", "set 2")))
        assertEquals(setOf("a", "b"), songs.getAllSongs().first().map { it.id }.toSet())
        // Search ignores case and also matches tags: "LATIN" finds b by its tag "latin".
        assertEquals(listOf("b"), songs.searchSongs("LATIN").first().map { it.id })
        // Search also matches the genre, again ignoring case.
        assertEquals(listOf("a"), songs.searchSongs("jazz").first().map { it.id })
        // The genre filter ignores case too: "jazz" finds the song stored with "Jazz".
        assertEquals(listOf("a"), songs.getSongsByGenre("jazz").first().map { it.id })
        // By artist, a song without one first.
        assertEquals(listOf("b", "a"), songs.allSongsByArtist.first().map { it.id })

        // Marked SYNCED on purpose, so the check below shows that updateSong puts the song back to
        // PENDING_UPLOAD.
        val synced = songs.getSongStream("a").first()!!.copy(title = "Autumn Leaves (live)", syncStatus = SyncStatus.SYNCED)
        songs.updateSong(synced)
        songs.updateSongBpm("a", 96)
        songs.updateTransposition("a", -2)
        songs.updatePixelsPerBeat("a", 12.5f)
        val edited = songs.getSongStream("a").first()!!
        assertEquals("Autumn Leaves (live)", edited.title)
        assertEquals(SyncStatus.PENDING_UPLOAD, edited.syncStatus)
        // A negative transposition is kept as it is.
        assertEquals(listOf(96, -2), listOf(edited.bpmTempo, edited.transpositionOffset))
        assertEquals(12.5f, songs.observePixelsPerBeat("a").first())

        val setlists = SetlistRepository(db.setlistDao())
        setlists.addSongToSetlist(setlists.createSetlist("Friday"), "a")
        setlists.addSongToSetlist(setlists.createSetlist("Saturday"), "a")
        // Counts the setlists that hold the song: both of the new ones.
        assertEquals(2, songs.countSetlistsForSong("a"))
    }

    @Test fun duplicatesAreFoundByContentHashThenTitleAndArtistThenFile() = runBlocking {
        songs.addSong(song("a", "So What", "Miles Davis", fileUri = "content://docs/so-what.pdf", contentHash = "h1"))
        // The content hash is checked first: b has a different title but the same hash h1 as a.
        assertEquals(AddSongResult.Duplicate(DuplicateReason.CONTENT_HASH), songs.addSong(song("b", "Other", contentHash = "h1")))
        // Title and artist are compared without regard to case.
        assertEquals(AddSongResult.Duplicate(DuplicateReason.TITLE_ARTIST), songs.addSong(song("c", "so what", "MILES DAVIS")))
        // A new title with a's file URI is still caught, this time by the URI.
        assertEquals(AddSongResult.Duplicate(DuplicateReason.FILE_URI), songs.addSong(song("d", "New", fileUri = "content://docs/so-what.pdf")))
        // checkDuplicate returns a readable message instead of a result object.
        assertEquals("\"So What\" by Miles Davis already in library", songs.checkDuplicate(null, "So What", "Miles Davis"))
        // The hash alone decides here, whatever title is passed.
        assertEquals("Identical file already in library", songs.checkDuplicate("h1", "x", null))
        // A song without an artist never matches on title alone.
        assertEquals(AddSongResult.Added, songs.addSong(song("e", "Solar")))
        assertEquals(AddSongResult.Added, songs.addSong(song("f", "Solar")))
        // Three songs: a, e and f. None of the rejected songs were stored.
        assertEquals(3, songs.getAllSongs().first().size)
    }

    @Test fun aSoftDeletedSongLeavesListsAndSearchButKeepsItsRow() = runBlocking {
        songs.addSong(song("a", "Giant Steps"))
        // A soft delete: the row stays and can still be read by id.
        songs.deleteSong("a")
        assertEquals(emptyList<Any>(), songs.getAllSongs().first())
        assertEquals(emptyList<Any>(), songs.searchSongs("Giant").first())
        assertEquals("Giant Steps", songs.getSongStream("a").first()!!.title)
        // Title and file still count for the duplicate check.
        assertEquals(AddSongResult.Duplicate(DuplicateReason.FILE_URI), songs.addSong(song("b", "Giant Steps 2", fileUri = "content://docs/a.pdf")))
    }

    @Test fun conflictsAreListedAndKeepingTheLocalCopyQueuesItAgain() = runBlocking {
        songs.addSong(song("a", "Nardis"))
        // Writes a CONFLICT directly through the DAO, with server version 7 and the server's
        // fields held as JSON conflict data.
        db.songDao().updateSyncMetadata("a", "CONFLICT", 5L, 7L, """{"serverTitle":"Nardis (server)"}""")
        assertEquals(listOf("a"), songs.getSongsWithConflicts().first().map { it.id })
        // Keeping the local copy leaves the local title, keeps the server version 7, clears the
        // conflict data and queues the song for upload.
        songs.resolveConflict("a", keepLocal = true)
        val kept = songs.getSongStream("a").first()!!
        assertEquals(listOf<Any?>("Nardis", SyncStatus.PENDING_UPLOAD, 7L), listOf(kept.title, kept.syncStatus, kept.syncServerVersion))
        assertNull(kept.syncConflictData)
        assertEquals(emptyList<Any>(), songs.getSongsWithConflicts().first())
    }
}
