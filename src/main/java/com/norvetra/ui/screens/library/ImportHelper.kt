package com.norvetra.ui.screens.library

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.norvetra.data.format.GfrSerializer
import com.norvetra.data.model.FileType
import com.norvetra.data.model.Song
import com.norvetra.util.importer.AsciiTabImporter
import com.norvetra.util.importer.ChordProToGfrConverter
import com.norvetra.util.importer.GuitarProImporter
import com.norvetra.util.importer.ImportResult
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.util.UUID

/**
 * Handles file import logic for the library screen.
 * Extracts metadata from content URIs and creates Song entities.
 */
object ImportHelper {

    /**
     * Extract the display name and file type from a content URI.
     */
    fun extractMetadata(uri: Uri, contentResolver: ContentResolver): Pair<String, FileType> {
        // "Untitled" is kept when the query returns no cursor, no row, no name column or a null
        // name. It has no extension, so it maps to PDF.
        var displayName = "Untitled"
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex != -1) {
                    displayName = cursor.getString(nameIndex) ?: "Untitled"
                }
            }
        }

        // Examples: "Song.CHO" gives "cho", and a name without a dot gives "", which falls to the
        // PDF default.
        val extension = displayName.substringAfterLast('.', "").lowercase()
        val fileType = when (extension) {
            "pdf" -> FileType.PDF
            "txt", "chopro", "cho", "chordpro", "crd" -> FileType.CHORDPRO
            "gfr" -> FileType.GFR
            else -> FileType.PDF
        }

        return Pair(displayName, fileType)
    }

    /**
     * Import a tab file from URI and run it through the tab pipeline.
     *
     * Dispatches on the file name's extension. Returns an [ImportResult.Failure]
     * with an "Unsupported" message for unrecognised extensions.
     */
    fun importFile(uri: Uri, contentResolver: ContentResolver): ImportResult {
        val (displayName, _) = extractMetadata(uri, contentResolver)
        // Dispatch uses the raw extension rather than FileType, because gp and gpx have no
        // FileType mapping and would otherwise read as PDF.
        val extension = displayName.substringAfterLast('.', "").lowercase()

        // Read raw bytes once; all branches share the same byte buffer.
        val bytes = try {
            // A null stream becomes an empty array and is still hashed and dispatched. Only an
            // exception while opening or reading returns early.
            contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
        } catch (e: Exception) {
            return ImportResult.Failure(
                "Could not open file for reading: ${e.message ?: e.javaClass.simpleName}",
                emptyList(),
            )
        }
        // The hash covers the raw bytes before any decoding, so byte-identical files always get
        // the same hash whatever their format.
        val hash = sha256Hex(bytes)

        return when (extension) {
            "chopro", "cho", "crd", "chordpro" -> {
                try {
                    val content = String(bytes, Charsets.UTF_8)
                    val result = ChordProToGfrConverter().import(content)
                    // Attach content hash to Success so callers can deduplicate.
                    if (result is ImportResult.Success) result.copy(contentHash = hash) else result
                } catch (e: Exception) {
                    ImportResult.Failure(
                        "Failed to read ChordPro file: ${e.message ?: e.javaClass.simpleName}",
                        emptyList(),
                    )
                }
            }
            "gfr" -> {
                try {
                    val content = String(bytes, Charsets.UTF_8)
                    // A parse exception here is turned into a Failure by the catch below, like the
                    // other branches.
                    val doc = GfrSerializer.deserialize(content)
                    // Produce a minimal success; content was not re-serialized.
                    ImportResult.Success(
                        document = doc,
                        preserved = listOfNotNull(
                            "Title: ${doc.title}",
                            doc.artist?.let { "Artist: $it" },
                            "${doc.tracks.size} track(s)",
                        ).filter { it.isNotBlank() },
                        dropped = emptyList(),
                        contentHash = hash,
                    )
                } catch (e: Exception) {
                    ImportResult.Failure(
                        "Failed to read GFR file: ${e.message ?: e.javaClass.simpleName}",
                        emptyList(),
                    )
                }
            }
            "gp", "gpx" -> {
                try {
                    val result = GuitarProImporter().import(ByteArrayInputStream(bytes))
                    if (result is ImportResult.Success) result.copy(contentHash = hash) else result
                } catch (e: Exception) {
                    ImportResult.Failure(
                        "Failed to read Guitar Pro file: ${e.message ?: e.javaClass.simpleName}",
                        emptyList(),
                    )
                }
            }
            else -> {
                // No import path for other extensions (e.g. PDF).
                ImportResult.Failure(
                    "Unsupported file format: .$extension",
                    emptyList(),
                )
            }
        }
    }

    /** Returns the lowercase hex SHA-256 digest of [bytes]. */
    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // 32 digest bytes give 64 characters. A negative byte formats as its unsigned value, for
        // example -1 becomes "ff".
        return digest.digest(bytes).joinToString("") { "%02x".format(it) }
    }

    /**
     * Import pasted/typed ASCII tab text and run it through the tab pipeline.
     */
    fun importPastedTab(text: String): ImportResult {
        val importer = AsciiTabImporter()
        return importer.import(text)
    }

    /**
     * Create a Song entity from a content URI.
     * Metadata is extracted from the filename (e.g. "Artist - Title.pdf").
     *
     * For .gfr files: reads the embedded JSON to populate title, artist and bpm,
     * then falls back to filename parsing only if the read/parse step fails.
     * Persists a content:// read permission so future opens survive app restarts.
     */
    fun createSongFromUri(uri: Uri, contentResolver: ContentResolver): Song {
        // Persist URI permission so content:// URIs remain readable across app restarts.
        val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        try {
            // When the provider refuses, the Song is still created with this URI, though it may
            // not stay readable after restart.
            contentResolver.takePersistableUriPermission(uri, takeFlags)
        } catch (_: SecurityException) {
            // Not every provider supports persistable permissions.
        }

        val (displayName, fileType) = extractMetadata(uri, contentResolver)

        // For .gfr files: read the JSON and extract full metadata.
        if (fileType == FileType.GFR) {
            try {
                // A null stream yields an empty string. If deserializing that throws, the catch
                // falls back to filename parsing.
                val content = contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                    ?: ""
                val doc = GfrSerializer.deserialize(content)
                // Only this path sets bpm from the document. The filename fallback leaves bpm
                // unset, and neither path sets a content hash.
                val now = System.currentTimeMillis()
                return Song(
                    id = UUID.randomUUID().toString(),
                    title = doc.title,
                    artist = doc.artist,
                    genre = null,
                    album = null,
                    tags = emptyList(),
                    fileUri = uri,
                    fileType = FileType.GFR,
                    createdAt = now,
                    updatedAt = now,
                    bpmTempo = doc.bpm,
                )
            } catch (_: Exception) {
                // Fall through to filename-based parsing for unreadable/malformed files.
            }
        }

        // Filename-based fallback for non-GFR files or unreadable GFR.
        val titleWithoutExt = displayName.substringBeforeLast('.')

        // The limit of 2 splits only at the first " - ". For example, "Band - Song - Live.pdf"
        // gives artist "Band" and title "Song - Live".
        val (artist, title) = if (titleWithoutExt.contains(" - ")) {
            val parts = titleWithoutExt.split(" - ", limit = 2)
            Pair(parts[0].trim(), parts[1].trim())
        } else {
            Pair(null, titleWithoutExt.trim())
        }

        val now = System.currentTimeMillis()

        return Song(
            id = UUID.randomUUID().toString(),
            title = title,
            artist = artist,
            genre = null,
            album = null,
            tags = emptyList(),
            fileUri = uri,
            fileType = fileType,
            createdAt = now,
            updatedAt = now,
        )
    }
}
