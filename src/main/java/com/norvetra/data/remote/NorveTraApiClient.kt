package com.norvetra.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.util.concurrent.TimeUnit

/**
 * Ktor client for the sync server. It signs requests with the session cookie after a sign-in, or
 * else with the API key from the sync settings, against the server URL from those settings.
 */
class NorveTraApiClient(private val authManager: AuthManager) {

    @Volatile
    private var current: HttpClient? = null

    /**
     * Built on first use; the same client serves every call until invalidate().
     */
    val client: HttpClient
        get() = current ?: synchronized(this) {
            current ?: build(authManager.getServerUrl()) {
                if (authManager.authMethod == AuthMethod.SESSION) {
                    header("Cookie", "__Secure-better-auth.session_token=${authManager.getSessionToken() ?: ""}")
                } else {
                    header("X-API-Key", authManager.getApiKey())
                }
            }.also { current = it }
        }

    /**
     * Drops the current client, so the next call reads the server URL and credentials again.
     */
    fun invalidate() {
        current = null
    }

    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

        /**
         * A client that sends [apiKey] as X-API-Key to [serverUrl]; the caller closes it.
         */
        fun create(serverUrl: String, apiKey: String): HttpClient =
            build(serverUrl) { header("X-API-Key", apiKey) }

        /**
         * Non-2xx answers throw (ClientRequestException, ServerResponseException), which the
         * callers catch.
         */
        private fun build(serverUrl: String, signIn: DefaultRequest.DefaultRequestBuilder.() -> Unit): HttpClient =
            HttpClient(OkHttp) {
                expectSuccess = true
                engine {
                    config {
                        connectTimeout(10, TimeUnit.SECONDS)
                        readTimeout(30, TimeUnit.SECONDS)
                    }
                }
                install(ContentNegotiation) {
                    json(json)
                }
                defaultRequest {
                    url(serverUrl)
                    contentType(ContentType.Application.Json)
                    signIn()
                }
            }
    }
}
