/*
 * Stores GFR documents as text files named by song id in one directory and reads them back. Saving
 * serializes through GfrSerializer on the IO dispatcher, and save returns that file as a file URI.
 * Loading reads from file or content URIs, and content URIs need the optional ContentResolver.
 */
package com.norvetra.data.repository

import android.content.ContentResolver
import android.net.Uri
import com.norvetra.data.format.GfrDocument
import com.norvetra.data.format.GfrSerializer
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GfrRepository(
    private val gfrDir: File,
    private val contentResolver: ContentResolver? = null
) {
    /**
     * The same id always maps to the same path, so saving again overwrites the earlier file.
     */
    fun fileForSong(songId: String): File = File(gfrDir, "$songId.gfr")

    suspend fun saveToFile(songId: String, doc: GfrDocument): File {
        return withContext(Dispatchers.IO) {
            // Creates the directory on first save so the write has somewhere to go.
            gfrDir.mkdirs()
            val file = fileForSong(songId)
            file.writeText(GfrSerializer.serialize(doc))
            file
        }
    }

    suspend fun save(songId: String, doc: GfrDocument): Uri {
        return withContext(Dispatchers.IO) {
            Uri.fromFile(saveToFile(songId, doc))
        }
    }

    suspend fun loadFromFile(file: File): GfrDocument {
        return withContext(Dispatchers.IO) {
            GfrSerializer.deserialize(file.readText())
        }
    }

    suspend fun load(uri: Uri): GfrDocument {
        return withContext(Dispatchers.IO) {
            when (uri.scheme) {
                "file" -> {
                    val file = File(uri.path!!)
                    GfrSerializer.deserialize(file.readText())
                }
                "content" -> {
                    // A null resolver or a null stream both fall through to the IOException.
                    val text = contentResolver?.openInputStream(uri)?.bufferedReader()?.use {
                        it.readText()
                    } ?: throw IOException("Cannot open GFR stream — ContentResolver is null or stream failed: $uri")
                    GfrSerializer.deserialize(text)
                }
                else -> throw IllegalArgumentException("Unsupported URI scheme: ${uri.scheme}")
            }
        }
    }

    suspend fun deleteFile(file: File): Boolean {
        return withContext(Dispatchers.IO) {
            // Returns false instead of throwing when nothing was deleted.
            file.delete()
        }
    }

    suspend fun delete(uri: Uri) {
        withContext(Dispatchers.IO) {
            // Only file URIs are deleted; other schemes do nothing, and the delete result is
            // discarded.
            when (uri.scheme) {
                "file" -> File(uri.path!!).delete()
            }
        }
    }
}
