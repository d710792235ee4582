/*
 * Wraps the band HTTP endpoints over the shared Ktor client from NorveTraApiClient, decoding each
 * response body into DTOs. Before the join request is sent, extractToken reduces user input to a
 * bare token.
 */
package com.norvetra.data.remote.api

import com.norvetra.data.remote.NorveTraApiClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.serialization.Serializable

class BandApi(private val apiClient: NorveTraApiClient) {

    suspend fun getMyBands(): List<BandDto> {
        // The declared return type drives body() deserialization into a list of BandDto.
        return apiClient.client
            .get("/api/users/me/bands")
            .body()
    }

    suspend fun createBand(name: String, type: String): BandDto {
        return apiClient.client
            .post("/api/bands") {
                // The body is a serialized CreateBandRequest, the only use of that private class.
                setBody(CreateBandRequest(name = name, type = type))
            }
            .body()
    }

    /**
     * Join a band using either an invite link containing "/join/TOKEN"
     * or just the plain "TOKEN".
     */
    suspend fun joinBand(tokenOrUrl: String): BandDto {
        val token = extractToken(tokenOrUrl)
        return apiClient.client
            .post("/api/bands/join/$token")
            .body()
    }

    suspend fun getBandDetail(bandId: String): BandDetailDto {
        return apiClient.client
            .get("/api/bands/$bandId")
            .body()
    }

    /**
     * Extract the token from a link containing "/join/{token}",
     * otherwise return the trimmed input as the token.
     */
    private fun extractToken(input: String): String {
        val uuidPattern = Regex("/join/([a-f0-9\\-]+)", RegexOption.IGNORE_CASE)
        val match = uuidPattern.find(input)
        return if (match != null) {
            match.groupValues[1]
        } else {
            // If there is no /join/ segment, only the surrounding whitespace is dropped, so " ab12
            // " becomes "ab12".
            input.trim()
        }
    }

    @Serializable
    private data class CreateBandRequest(val name: String, val type: String)
}
