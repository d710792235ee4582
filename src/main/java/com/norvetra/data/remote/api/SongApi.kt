/*
 * Maps song operations onto HTTP calls against the songs endpoints through the injected Ktor
 * client, turning each response body into a SongDto, a list of them or raw bytes. Each method
 * sends exactly one request and shares no state beyond the client.
 */
package com.norvetra.data.remote.api

import com.norvetra.data.remote.dto.SongDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.Json

class SongApi(private val client: HttpClient) {

    suspend fun getAllSongs(since: Long? = null): List<SongDto> {
        // Without since the whole list is requested; since = 42 gives "/api/songs?since=42".
        val url = if (since != null) "/api/songs?since=$since" else "/api/songs"
        return client.get(url).body()
    }

    suspend fun createSong(dto: SongDto): SongDto =
        client.post("/api/songs") { setBody(dto) }.body()

    suspend fun getSong(id: String): SongDto =
        client.get("/api/songs/$id").body()

    // Metadata + raw file bytes in one multipart request.
    suspend fun uploadSong(dto: SongDto, fileBytes: ByteArray?): SongDto =
        client.post("/api/songs/upload") {
            setBody(
                MultiPartFormDataContent(
                    formData {
                        // Metadata goes as a JSON text part, encoded here with the SongDto
                        // serializer.
                        append("metadata", Json.encodeToString(SongDto.serializer(), dto))
                        // When fileBytes is null, only the metadata part is sent.
                        if (fileBytes != null) {
                            append("file", fileBytes, Headers.build {
                                // The file part's name comes from dto.fileName.
                                append(HttpHeaders.ContentDisposition, "filename=\"${dto.fileName}\"")
                            })
                        }
                    }
                )
            )
        }.body()

    /**
     * The target path is built from dto.id, so the DTO must carry an existing song's id.
     */
    suspend fun updateSong(dto: SongDto): SongDto =
        client.put("/api/songs/${dto.id}") { setBody(dto) }.body()

    // Returns the raw file bytes as ByteArray.
    suspend fun downloadFile(id: String): ByteArray =
        client.get("/api/songs/$id/file").body()

    suspend fun deleteSong(id: String) {
        // The response is not read, so nothing is returned.
        client.delete("/api/songs/$id")
    }
}
