/*
 * Drives LibrarySyncWorker against an in-process SyncServerStub, while a second HttpClient plays
 * another device that writes to the server first. setUp installs the keystore provider, opens a
 * fresh database and stores the server URL, key and enabled flag. One test runs the worker through
 * SyncManager and the test WorkManager; the others call doWork directly. Together they cover
 * uploads, downloads, remote deletes, setlists, the studio loading a downloaded GFR file, an older
 * local edit turning into a conflict, and a rejected API key.
 */
package com.norvetra.data.sync

import android.app.Application
import android.net.Uri
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.norvetra.data.FakeAndroidKeyStore
import com.norvetra.data.context
import com.norvetra.data.format.GfrDocument
import com.norvetra.data.format.GfrSerializer
import com.norvetra.data.freshDatabase
import com.norvetra.data.local.AppDatabase
import com.norvetra.data.local.entities.SyncStatus
import com.norvetra.data.model.FileType
import com.norvetra.data.remote.NorveTraApiClient
import com.norvetra.data.remote.api.SetlistApi
import com.norvetra.data.remote.api.SongApi
import com.norvetra.data.remote.dto.SetlistDto
import com.norvetra.data.remote.dto.SetlistSongEntryDto
import com.norvetra.data.remote.dto.SongDto
import com.norvetra.data.repository.GfrRepository
import com.norvetra.data.repository.SongRepository
import com.norvetra.data.song
import com.norvetra.data.sync.workers.LibrarySyncWorker
import com.norvetra.stub.server.SyncServerStub
import com.norvetra.ui.screens.studio.StudioState
import com.norvetra.ui.screens.studio.StudioViewModel
import io.ktor.client.HttpClient
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibrarySyncWorkerTest {
    private val server = SyncServerStub(setOf("band-key")).start()
    /** Another device on the same library. */
    private val otherDevice: HttpClient = NorveTraApiClient.create(server.url, "band-key")
    private lateinit var db: AppDatabase
    private lateinit var songs: SongRepository

    @Before fun setUp() = runBlocking<Unit> {
        FakeAndroidKeyStore.install()
        db = freshDatabase()
        songs = SongRepository(db.songDao())
        useApiKey("band-key")
    }

    @After fun tearDown() {
        otherDevice.close()
        server.stop()
    }

    /**
     * Writes all three settings on every call; the rejected-key test calls it again to swap only
     * the key.
     */
    private suspend fun useApiKey(key: String) = context.syncDataStore.edit {
        it[stringPreferencesKey("sync_server_url")] = server.url
        it[stringPreferencesKey("sync_api_key")] = key
        it[booleanPreferencesKey("sync_enabled")] = true
    }

    /**
     * Every DTO has artist "Band" and timestamps of 1; the conflict test copies one with
     * lastModified 2.
     */
    private fun dto(id: String, title: String, fileName: String, fileType: String = "PDF") =
        SongDto(id = id, title = title, artist = "Band", fileName = fileName, fileType = fileType, createdAt = 1, updatedAt = 1, lastModified = 1)

    @Test fun syncManagerRunsTheWorkerThatSendsPendingWorkAndAppliesServerChanges() = runBlocking {
        // A real file whose URI becomes the song's fileUri, so the worker has bytes to upload for
        // p.
        val gfr = File(context.filesDir, "gfr/p.gfr").apply { parentFile!!.mkdirs(); writeText("""{"formatVersion":1}""") }
        songs.addSong(song("p", "Pending", fileUri = Uri.fromFile(gfr).toString(), fileType = FileType.GFR))
        // d is already SYNCED here and is deleted on the server below, so the worker has a remote
        // deletion to apply.
        songs.addSong(song("d", "Dropped").copy(syncStatus = SyncStatus.SYNCED))
        val remoteSongs = SongApi(otherDevice)
        remoteSongs.uploadSong(dto("r", "Remote", "r.cho", "CHORDPRO"), "{title: Remote}".toByteArray())
        remoteSongs.createSong(dto("d", "Dropped", "d.pdf"))
        remoteSongs.deleteSong("d")
        // The entry's last value, 100, should come back as the local link's bpmOverride.
        SetlistApi(otherDevice).uploadSetlist(SetlistDto("l", "Gig", null, listOf(SetlistSongEntryDto("r", 0, 100)), 1, 1, 1))

        // SynchronousExecutor runs work on the calling thread. The test WorkManager has to be set
        // up before SyncManager is built.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val syncManager = SyncManager(context)
        syncManager.enqueueSync()
        // The enqueued work waits on its constraints, and the test driver marks them met for that
        // single work id so it runs.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(syncManager.syncWorkInfo.first().single().id)
        // first with a predicate waits until the work reaches a finished state.
        assertEquals(WorkInfo.State.SUCCEEDED, syncManager.syncWorkInfo.first { it.single().state.isFinished }.single().state)

        assertArrayEquals(gfr.readBytes(), remoteSongs.downloadFile("p"))
        assertEquals("SYNCED", db.songDao().getSongByIdSync("p")!!.syncStatus)
        // The downloaded file takes the DTO's fileName, r.cho, and the uploaded text.
        val downloaded = File(Uri.parse(db.songDao().getSongByIdSync("r")!!.fileUri).path!!)
        assertEquals(listOf("r.cho", "{title: Remote}"), listOf(downloaded.name, downloaded.readText()))
        // The remote delete is applied as a local soft delete: the row stays, with deletedAt set.
        assertNotNull(db.songDao().getSongByIdSync("d")!!.deletedAt)
        assertEquals(listOf("r" to 100), db.setlistDao().getSongRefsForSetlist("l").map { it.songId to it.bpmOverride })
    }

    @Test fun aDownloadedGfrSongIsTheFileTheStudioLoadsAndSaves() = runBlocking {
        val gfr = GfrSerializer.serialize(GfrDocument(title = "Night Ferry", artist = "Second Device", bpm = 84))
        SongApi(otherDevice).uploadSong(dto("nf", "Night Ferry", "Night Ferry.gfr", "GFR"), gfr.toByteArray())
        // Builds and runs the worker directly, without WorkManager.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<LibrarySyncWorker>(context).build().doWork())

        // Rooted at the same gfr directory under filesDir; the last assertion checks that the
        // downloaded song's fileUri is fileForSong("nf").
        val gfrRepository = GfrRepository(File(context.filesDir, "gfr"), context.contentResolver)
        // The view model runs in this runBlocking scope, and the song is loaded before its state
        // is read.
        val studio = StudioViewModel("nf", gfrRepository, songs, this).apply { loadSongSuspend() }
        val document = (studio.uiState.value as StudioState.Ready).document
        assertEquals(listOf<Any?>("Night Ferry", 84), listOf(document.title, document.bpm))
        assertEquals(gfrRepository.fileForSong("nf"), File(songs.getSongStream("nf").first()!!.fileUri.path!!))
    }

    @Test fun anEditOlderThanTheServerCopyIsMarkedAsAConflictAndCanTakeTheServerVersion() = runBlocking {
        // Its file is gone, so only the metadata goes up, and the server refuses it as older.
        songs.addSong(song("c", "Local title", fileUri = Uri.fromFile(File(context.filesDir, "gone.pdf")).toString()).copy(syncLastModified = 1))
        SongApi(otherDevice).createSong(dto("c", "Server title", "c.pdf").copy(lastModified = 2))
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<LibrarySyncWorker>(context).build().doWork())
        assertEquals("CONFLICT", db.songDao().getSongByIdSync("c")!!.syncStatus)

        songs.resolveConflict("c", keepLocal = false)
        val resolved = songs.getSongStream("c").first()!!
        // Taking the server version brings in its title and its artist "Band", and marks the song
        // SYNCED.
        assertEquals(listOf<Any?>("Server title", "Band", SyncStatus.SYNCED), listOf(resolved.title, resolved.artist, resolved.syncStatus))
    }

    @Test fun aRejectedApiKeyFailsTheWorkWithItsReason() = runBlocking {
        useApiKey("stale-key")
        // A 401 from the server ends as a failure whose output data holds this message under
        // "error_message".
        assertEquals(ListenableWorker.Result.failure(workDataOf("error_message" to "Authentication failed (401) — check API key")),
            TestListenableWorkerBuilder<LibrarySyncWorker>(context).build().doWork())
    }
}
