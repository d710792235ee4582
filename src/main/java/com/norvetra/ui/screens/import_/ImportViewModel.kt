/*
 * Keeps a list of import results with a current index, and shows the result at that index plus a
 * position label so they can be reviewed one at a time. enqueueResults replaces the whole list and
 * starts again at the first item. advanceQueue steps forward; past the last item it empties
 * everything, so importResult becomes null. The exposed flows change only in updateExposedState
 * and clearQueue, so any change to the list or index must be followed by one of them. saveImport
 * writes the shown result's document to a new file and adds a song that points at it.
 */
package com.norvetra.ui.screens.import_

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.norvetra.data.model.FileType
import com.norvetra.data.model.Song
import com.norvetra.data.repository.GfrRepository
import com.norvetra.data.repository.SongRepository
import com.norvetra.util.importer.ImportResult
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the result of a tab import while the user reviews it before saving.
 * Supports a queue of pending imports.
 */
class ImportViewModel : ViewModel() {
    private val _queue = MutableStateFlow<List<ImportResult>>(emptyList())
    private val _currentIndex = MutableStateFlow(0)

    private val _importResult = MutableStateFlow<ImportResult?>(null)
    val importResult: StateFlow<ImportResult?> = _importResult.asStateFlow()

    /** Queue progress text, e.g. "2 / 5" — null when only 1 item or no queue. */
    private val _queueProgress = MutableStateFlow<String?>(null)
    val queueProgress: StateFlow<String?> = _queueProgress.asStateFlow()

    /** The files behind the queue, kept so a retry can import them again. */
    var queuedUris: List<Uri> = emptyList()

    fun enqueueResults(results: List<ImportResult>) {
        _queue.value = results
        _currentIndex.value = 0
        updateExposedState()
    }

    fun setResult(result: ImportResult) {
        enqueueResults(listOf(result))
    }

    /** Advance to next queued import. Returns true if there's another one. */
    fun advanceQueue(): Boolean {
        val nextIndex = _currentIndex.value + 1
        // With three results and the index at 2, nextIndex is 3, so the queue is cleared and false
        // is returned.
        return if (nextIndex < _queue.value.size) {
            _currentIndex.value = nextIndex
            updateExposedState()
            true
        } else {
            clearQueue()
            false
        }
    }

    fun clearResult() {
        clearQueue()
    }

    suspend fun saveImport(
        gfrRepository: GfrRepository,
        songRepository: SongRepository,
    ): String? {
        // A Duplicate is saved through the success result it wraps; a failure or an empty queue
        // returns null and writes nothing.
        val successResult = when (val result = _importResult.value) {
            is ImportResult.Success -> result
            is ImportResult.Duplicate -> result.successResult
            else -> null
        } ?: return null

        val songId = UUID.randomUUID().toString()
        // The file is written before the song is added, so the song's fileUri can point at the
        // saved file.
        val gfrFile = gfrRepository.saveToFile(songId, successResult.document)

        val song = Song(
            id = songId,
            title = successResult.document.title,
            artist = successResult.document.artist,
            genre = null,
            album = null,
            tags = emptyList(),
            fileUri = Uri.fromFile(gfrFile),
            fileType = FileType.GFR,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis(),
            bpmTempo = successResult.document.bpm,
            contentHash = successResult.contentHash,
        )

        songRepository.addSongForced(song)
        return songId
    }

    private fun updateExposedState() {
        val q = _queue.value
        val idx = _currentIndex.value
        // getOrNull gives null for an empty list instead of throwing.
        _importResult.value = q.getOrNull(idx)
        // Index 1 of five items shows "2 / 5"; a single item shows no label.
        _queueProgress.value = if (q.size > 1) "${idx + 1} / ${q.size}" else null
    }

    private fun clearQueue() {
        _queue.value = emptyList()
        _currentIndex.value = 0
        _importResult.value = null
        _queueProgress.value = null
    }
}
