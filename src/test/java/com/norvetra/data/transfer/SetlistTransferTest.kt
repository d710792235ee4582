/*
 * Tests a setlist's round trip against a fresh database. Songs and a setlist go in through the
 * repositories, and the exporter turns the setlist into a share intent whose stream is the
 * exported file. The local library is then changed so that one song differs only in id and another
 * is gone. Next, parseAndMatch builds a preview of matched and missing songs, and commitImport
 * writes that preview as a new setlist, whose id is read back through the repository.
 */
package com.norvetra.data.transfer

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.norvetra.data.context
import com.norvetra.data.forgetFileProviderRoots
import com.norvetra.data.freshDatabase
import com.norvetra.data.repository.SetlistRepository
import com.norvetra.data.repository.SongRepository
import com.norvetra.data.song
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SetlistTransferTest {
    @Test fun anExportedSetlistImportsByIdThenFileNameAndListsWhatIsMissing() = runBlocking {
        val db = freshDatabase()
        forgetFileProviderRoots()
        val songs = SongRepository(db.songDao())
        val setlists = SetlistRepository(db.setlistDao())
        listOf("a" to "Alpha", "b" to "Bravo", "c" to "Charlie").forEach { (id, title) -> songs.addSong(song(id, title)) }
        // The name has characters that the exported file name replaces: ':' and '!' each become
        // '_', giving "Friday_ Club_.gfr", while the imported setlist keeps the name as typed.
        val id = setlists.createSetlist("Friday: Club!")
        // Songs go in as c, a, b. The import is expected to keep this setlist order, dropping the
        // missing c, so the result is a then b2.
        listOf("c", "a", "b").forEach { setlists.addSongToSetlist(id, it) }
        // Only a gets an override, so after import the map must hold exactly the one entry a to
        // 128.
        setlists.updateBpmOverride(id, "a", 128)

        val share = SetlistExporter(context).buildShareIntent(db.setlistDao().getSetlistById(id)!!,
            db.setlistDao().getSongRefsForSetlist(id), db.songDao().getAllSongsOnce())
        // The returned intent wraps another intent under EXTRA_INTENT, and the exported file's Uri
        // is that inner intent's EXTRA_STREAM.
        val file = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("Friday_ Club_.gfr", file.lastPathSegment)

        // On the receiving side "b" has another id but the same file, and "c" is missing.
        db.songDao().deleteById("b")
        db.songDao().deleteById("c")
        // b2 has a new id and lives at another location, so the importer can only pair it with the
        // exported b by file name.
        songs.addSongForced(song("b2", "Bravo", fileUri = "content://other/B.PDF"))
        val preview = SetlistImporter(db.songDao(), db.setlistDao()).parseAndMatch(file, context.contentResolver).getOrThrow()
        // a still has its exported id and matches by UUID. b2 matches by FILENAME. Each pair
        // reports the local song, not the exported one.
        assertEquals(listOf("a" to MatchMethod.UUID, "b2" to MatchMethod.FILENAME), preview.matchedSongs.map { it.localSong.id to it.matchedBy })
        assertEquals(listOf("Charlie"), preview.missingSongs.map { it.title })

        // commitImport returns the new setlist's id, and first() takes the current value of its
        // flow.
        val imported = setlists.getSetlistWithSongs(SetlistImporter(db.songDao(), db.setlistDao()).commitImport(preview)).first()!!
        assertEquals("Friday: Club!", imported.name)
        assertEquals(listOf("a", "b2"), imported.songs.map { it.id })
        assertEquals(mapOf("a" to 128), imported.bpmOverrides)
    }
}
