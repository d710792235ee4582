/*
 * Tests SetlistRepository's ordering, tempo overrides, rename, duplicate and delete paths. setUp
 * adds songs a to d and appends them in that order to a new setlist "Friday" with description
 * "Club set", so positions 0 to 3 hold a, b, c, d.
 */
package com.norvetra.data.repository

import android.app.Application
import com.norvetra.data.freshDatabase
import com.norvetra.data.local.AppDatabase
import com.norvetra.data.local.entities.SyncStatus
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
class SetlistRepositoryTest {
    private lateinit var db: AppDatabase
    private lateinit var setlists: SetlistRepository
    private lateinit var id: String

    @Before fun setUp() = runBlocking<Unit> {
        db = freshDatabase()
        val songs = SongRepository(db.songDao())
        listOf("a" to "Alpha", "b" to "Bravo", "c" to "Charlie", "d" to "Delta").forEach { (id, title) -> songs.addSong(song(id, title)) }
        setlists = SetlistRepository(db.setlistDao())
        id = setlists.createSetlist("Friday", "Club set")
        listOf("a", "b", "c", "d").forEach { setlists.addSongToSetlist(id, it) }
    }

    @Test fun songsAreOrderedAndCarryTheirTempoOverrides() = runBlocking {
        // Swapping positions 0 and 2 gives c, b, a, d. Removing d leaves c, b, a, and moving b to
        // position 5, past the end, puts it last: c, a, b.
        setlists.swapSongOrder(id, 0, 2)
        setlists.removeSongFromSetlist(id, "d")
        setlists.reorderSong(id, "b", 5)
        setlists.updateBpmOverride(id, "b", 140)
        val setlist = setlists.getSetlistWithSongs(id).first()!!
        assertEquals(listOf("c", "a", "b"), setlist.songs.map { it.id })
        // Overrides are keyed by song id, and only b has one.
        assertEquals(mapOf("b" to 140), setlist.bpmOverrides)
        // These edits leave the setlist queued for upload.
        assertEquals(SyncStatus.PENDING_UPLOAD, setlist.syncStatus)

        val summary = setlists.allSetlistSummaries.first().single()
        // Counts the three songs left after the removal, not the four that were added.
        assertEquals(3, summary.songCount)
        assertEquals(3, summary.songPreview.size)
    }

    @Test fun renamingKeepsTheRestOfTheRowAndDuplicatingCopiesTheSongs() = runBlocking {
        val before = db.setlistDao().getSetlistById(id)!!
        // Marks the row SYNCED with 9L as its server version first, so the assertions below show
        // that the rename queues it again.
        db.setlistDao().updateSyncMetadata(id, "SYNCED", 1L, 9L, null)
        setlists.updateSetlistName(id, "Saturday")
        val renamed = db.setlistDao().getSetlistById(id)!!
        // The rename changes only the name: description, createdAt and the server version 9 stay.
        assertEquals(listOf<Any?>("Saturday", "Club set", before.createdAt, 9L), listOf(renamed.name, renamed.description, renamed.createdAt, renamed.syncServerVersion))
        assertEquals("PENDING_UPLOAD", renamed.syncStatus)

        db.setlistDao().updateSyncMetadata(id, "SYNCED", 2L, 9L, null)
        // After another reset to SYNCED, a tempo override alone is enough to requeue the setlist.
        setlists.updateBpmOverride(id, "c", 90)
        assertEquals("PENDING_UPLOAD", db.setlistDao().getSetlistById(id)!!.syncStatus)
        val copy = setlists.getSetlistWithSongs(setlists.duplicateSetlist(id)).first()!!
        // The copy takes the current name plus a fixed suffix.
        assertEquals("Saturday (kopie)", copy.name)
        assertEquals(listOf("a", "b", "c", "d"), copy.songs.map { it.id })
        // The copy keeps the original order and the tempo override set above.
        assertEquals(mapOf("c" to 90), copy.bpmOverrides)
    }

    @Test fun softDeleteHidesTheSetlistAndHardDeletesCascadeToItsSongLinks() = runBlocking {
        // deleteSetlist is a soft delete. It hides the setlist from both list flows, but its four
        // song links stay.
        setlists.deleteSetlist(id)
        assertEquals(emptyList<Any>(), setlists.allSetlists.first())
        assertEquals(emptyList<Any>(), setlists.allSetlistSummaries.first())
        assertEquals(4, db.setlistDao().getSongRefsForSetlist(id).size)

        // Removing song a's row itself cascades to its link and leaves the rest in order.
        db.songDao().deleteById("a")
        assertEquals(listOf("b", "c", "d"), db.setlistDao().getSongRefsForSetlist(id).map { it.songId })
        // A hard delete of the setlist row removes it entirely, and its links go with it.
        db.setlistDao().deleteById(id)
        assertNull(setlists.getSetlistWithSongs(id).first())
        assertEquals(emptyList<Any>(), db.setlistDao().getSongRefsForSetlist(id))
    }
}
