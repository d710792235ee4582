package com.norvetra.ui.screens.library

import com.norvetra.data.format.GfrDocument
import com.norvetra.data.repository.GfrRepository
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates a new .gfr song with a blank document and inserts it into the library.
 *
 * @return The new song's UUID.
 */
suspend fun createNewGfrSong(
    title: String,
    gfrRepository: GfrRepository,
    songInserter: SongInserter,
): String = withContext(Dispatchers.IO) {
    val songId = UUID.randomUUID().toString()
    val blankDoc = GfrDocument(title = title)
    // The document is written before the library entry, so the song is only inserted once its file
    // exists under songId.
    gfrRepository.saveToFile(songId, blankDoc)
    songInserter.addSong(songId, title)
    songId
}
