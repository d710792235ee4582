/*
 * Sends setlist requests through the injected Ktor client, with one suspend call per operation,
 * and decodes each reply into SetlistDto via body().
 */
package com.norvetra.data.remote.api

import com.norvetra.data.remote.dto.SetlistDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody

class SetlistApi(private val client: HttpClient) {

    /**
     * A null since leaves out the query and requests the unfiltered list, while since=5 requests
     * /api/setlists?since=5.
     */
    suspend fun getAllSetlists(since: Long? = null): List<SetlistDto> =
        client.get(if (since != null) "/api/setlists?since=$since" else "/api/setlists").body()

    suspend fun getSetlist(id: String): SetlistDto =
        client.get("/api/setlists/$id").body()

    suspend fun uploadSetlist(dto: SetlistDto): SetlistDto =
        client.post("/api/setlists") {
            setBody(dto)
        }.body()

    /**
     * The request path is built from dto.id, so the DTO must already carry an id.
     */
    suspend fun updateSetlist(dto: SetlistDto): SetlistDto =
        client.put("/api/setlists/${dto.id}") {
            setBody(dto)
        }.body()

    /**
     * The response is not decoded, and nothing is returned to the caller.
     */
    suspend fun deleteSetlist(id: String) {
        client.delete("/api/setlists/$id")
    }
}
