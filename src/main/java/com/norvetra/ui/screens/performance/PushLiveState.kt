/*
 * Sends a live-state payload to the server as JSON, using a new client on each call and logging
 * any failure.
 */
package com.norvetra.ui.screens.performance

import android.util.Log

import com.norvetra.data.remote.NorveTraApiClient
import com.norvetra.data.sync.LiveStatePayload

import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Creates a Ktor client, PUTs the payload, then closes the client.
 */
internal suspend fun pushLiveState(serverUrl: String, apiKey: String, payload: LiveStatePayload) {
    try {
        val client = NorveTraApiClient.create(serverUrl, apiKey)
        try {
            client.put("api/live-state") {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
        } finally {
            // Runs even when the PUT throws, so the client is closed on every path.
            client.close()
        }
    } catch (e: Exception) {
        // Exceptions from creating the client or sending the request are only logged, not
        // rethrown.
        Log.w("CloudLivePusher", "Cloud push failed: ${e.message}")
    }
}
