/*
 * Reads a file written by SetlistExporter, checks its version and matches each exported song
 * against the local library to build an ImportPreview; commitImport then turns that preview into a
 * new setlist. Matching tries the song id first and then a case-insensitive file name, and
 * unmatched entries go to missingSongs and are never imported. The two calls run in order: the
 * preview holds the whole export DTO, so commitImport can still look up sort order and BPM
 * overrides. Parse-stage errors come back as Result.failure, while cancellation is rethrown.
 */
package com.norvetra.data.transfer

import android.content.ContentResolver
import android.net.Uri
import com.norvetra.data.local.dao.SetlistDao
import com.norvetra.data.local.dao.SongDao
import com.norvetra.data.local.entities.SetlistEntity
import com.norvetra.data.local.entities.SetlistSongCrossRef
import com.norvetra.data.local.entities.SongEntity
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class SetlistImporter(
    private val songDao: SongDao,
    private val setlistDao: SetlistDao
) {
    /**
     * Unknown keys are ignored, so a file carrying extra fields at a supported version still
     * parses.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    suspend fun parseAndMatch(uri: Uri, contentResolver: ContentResolver): Result<ImportPreview> {
        return try {
            // If openInputStream returns null, the resulting NullPointerException is caught below
            // and returned as a failure.
            val jsonString = contentResolver.openInputStream(uri)!!.use { stream ->
                stream.bufferedReader(Charsets.UTF_8).readText()
            }

            val exportDto = json.decodeFromString<SetlistExportDto>(jsonString)

            // Only newer files are rejected; for example, version 2 fails while CURRENT_VERSION is
            // 1, but older versions pass.
            if (exportDto.version > CURRENT_VERSION) {
                return Result.failure(UnsupportedVersionException(exportDto.version, CURRENT_VERSION))
            }

            // Each entry scans this whole list, so the work grows with export entries times local
            // songs.
            val allLocalSongs = songDao.getAllSongsOnce()
            val matchedSongs = mutableListOf<SongMatchResult>()
            val missingSongs = mutableListOf<SongExportEntryDto>()

            for (entry in exportDto.songEntries) {
                // 1. Match by UUID
                val byUuid = allLocalSongs.find { it.id == entry.id }
                if (byUuid != null) {
                    matchedSongs.add(SongMatchResult(entry, byUuid, MatchMethod.UUID))
                    continue
                }

                // 2. Match by filename, case-insensitive
                val byFilename = allLocalSongs.find {
                    it.fileUri.substringAfterLast('/').lowercase(Locale.ROOT) ==
                        entry.fileName.lowercase(Locale.ROOT)
                }
                if (byFilename != null) {
                    matchedSongs.add(SongMatchResult(entry, byFilename, MatchMethod.FILENAME))
                    continue
                }

                // 3. SHA-256 matching always comes up empty
                if (entry.sha256 != null) {
                    val bySha: SongEntity? = null
                    if (bySha != null) {
                        matchedSongs.add(SongMatchResult(entry, bySha, MatchMethod.SHA256))
                        continue
                    }
                }

                // 4. No match
                missingSongs.add(entry)
            }

            Result.success(
                ImportPreview(
                    setlistName = exportDto.setlistName,
                    setlistDescription = exportDto.setlistDescription,
                    exportedAt = exportDto.exportedAt,
                    matchedSongs = matchedSongs,
                    missingSongs = missingSongs,
                    exportDto = exportDto
                )
            )
        } catch (e: SerializationException) {
            // Parse errors get a readable message. Cancellation goes on to the caller; any other
            // exception is returned unchanged.
            Result.failure(IllegalArgumentException("Ongeldig exportbestand: ${e.message}", e))
        } catch (e: CancellationException) {
            // CancellationException is an IllegalStateException, so it has to be caught before the
            // generic Exception branch or cancellation would be turned into a failed result.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Generates a new random id on each call, so committing the same preview twice creates two
     * separate setlists.
     */
    suspend fun commitImport(preview: ImportPreview): String {
        val newSetlistId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()

        val setlistEntity = SetlistEntity(
            id = newSetlistId,
            name = preview.setlistName,
            description = preview.setlistDescription,
            createdAt = now,
            updatedAt = now
        )
        setlistDao.insert(setlistEntity)

        // Keyed by song id; if an id occurs twice, associateBy keeps the last entry, and a match
        // with no entry here gets sortOrder 0 and no BPM override.
        val exportSongsMap = preview.exportDto.songs.associateBy { it.songId }

        for (match in preview.matchedSongs) {
            val exportSong = exportSongsMap[match.exportEntry.id]
            // The reference stores the local song's id, which differs from the exported id when
            // the match came from the file name.
            val ref = SetlistSongCrossRef(
                setlistId = newSetlistId,
                songId = match.localSong.id,
                sortOrder = exportSong?.sortOrder ?: 0,
                bpmOverride = exportSong?.bpmOverride
            )
            setlistDao.insertSongRef(ref)
        }

        return newSetlistId
    }

    companion object {
        /**
         * The exporter writes this value, so raising it changes what both sides produce and
         * accept.
         */
        const val CURRENT_VERSION = 1
    }
}
