/*
 * Turns a setlist, its ordered song references and its song metadata into JSON, writes that to a
 * file under the app's cache directory and returns a chooser around an ACTION_SEND intent that
 * shares the file through a content URI. The format version comes from
 * SetlistImporter.CURRENT_VERSION, so the importer accepts what this side writes. All the work,
 * including the file write, runs on the IO dispatcher.
 */
package com.norvetra.data.transfer

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.norvetra.R
import com.norvetra.data.local.entities.SetlistEntity
import com.norvetra.data.local.entities.SetlistSongCrossRef
import com.norvetra.data.local.entities.SongEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class SetlistExporter(private val context: Context) {

    suspend fun buildShareIntent(
        setlist: SetlistEntity,
        songRefs: List<SetlistSongCrossRef>,
        songs: List<SongEntity>
    ): Intent = withContext(Dispatchers.IO) {
        // Only the last path segment of each song's fileUri is exported, because the importer
        // falls back to matching on that name when song ids differ.
        val exportDto = SetlistExportDto(
            SetlistImporter.CURRENT_VERSION,
            System.currentTimeMillis(),
            null,
            setlist.name,
            setlist.description,
            songRefs.map { ref ->
                SetlistSongExportDto(
                    songId = ref.songId,
                    sortOrder = ref.sortOrder,
                    bpmOverride = ref.bpmOverride
                )
            },
            songs.map { song ->
                SongExportEntryDto(
                    id = song.id,
                    title = song.title,
                    artist = song.artist,
                    fileType = song.fileType,
                    fileName = song.fileUri.substringAfterLast('/'),
                    sha256 = null
                )
            }
        )

        val jsonString = Json.encodeToString(SetlistExportDto.serializer(), exportDto)

        val exportDir = File(context.cacheDir, "exports")
        exportDir.mkdirs()
        // Clean old exports
        exportDir.listFiles()?.forEach { it.delete() }

        val sanitizedName = sanitizeFileName(setlist.name)
        // For example, a setlist named "Rock & Roll!" is written as "Rock _ Roll_.gfr".
        val exportFile = File(exportDir, "$sanitizedName.gfr")
        exportFile.writeText(jsonString)

        // The authority must equal the one the FileProvider is registered under, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            exportFile
        )

        Intent(Intent.ACTION_SEND).apply {
            type = "application/octet-stream"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.setlist_share_subject, setlist.name))
            // Lets the receiving app read the content URI without any storage permission of its
            // own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.let { intent ->
            Intent.createChooser(intent, context.getString(R.string.setlist_share_chooser_title))
        }
    }

    /**
     * Replaces each character outside letters, digits, underscore, hyphen and space, cuts the
     * result to 50 characters and then trims it, so a space left at the cut point is removed; a
     * name of only spaces ends up blank and becomes "setlist".
     */
    private fun sanitizeFileName(name: String): String {
        return name
            .replace(Regex("[^a-zA-Z0-9_\\- ]"), "_")
            .take(50)
            .trim()
            .ifBlank { "setlist" }
    }
}
