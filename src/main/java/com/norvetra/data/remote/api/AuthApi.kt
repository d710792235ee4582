/*
 * Sends email sign-in, sign-up, Google ID-token sign-in and sign-out requests to an authentication
 * server, and turns the replies into AuthResult values or a Boolean. Each sign-in path posts a
 * serializable request body and treats a non-2xx status as failure, with a message from
 * parseErrorMessage. On success it reads the session token from a Set-Cookie header via
 * extractSessionToken and the user fields from the reply's "user" object. Exceptions are caught
 * and returned as errors, not rethrown. The token it returns is what signOut sends back as a
 * cookie.
 */
package com.norvetra.data.remote.api

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.TimeUnit

/**
 * Authentication API wrapper using Ktor HTTP client.
 * Handles sign-in with email, sign-up, and Google OAuth.
 */
class AuthApi(private val serverUrl: String = "https://api.example") {

    companion object {
        private const val TAG = "AuthApi"
    }

    /**
     * The content negotiation plugin and the manual parsing below both use this instance, so
     * unknown response fields and relaxed JSON syntax are accepted in both places.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * The client is built on first use. defaultRequest resolves relative paths such as
     * "/api/auth/sign-in/email" against serverUrl and sets the JSON content type on every request.
     */
    private val client by lazy {
        HttpClient(OkHttp) {
            engine {
                config {
                    connectTimeout(10, TimeUnit.SECONDS)
                    readTimeout(15, TimeUnit.SECONDS)
                }
            }
            install(ContentNegotiation) {
                json(json)
            }
            defaultRequest {
                url(serverUrl)
                contentType(ContentType.Application.Json)
            }
        }
    }

    /**
     * Sign in with email and password.
     * Returns session token and user info on success.
     */
    suspend fun signInEmail(email: String, password: String): AuthResult {
        return try {
            val response = client.post("/api/auth/sign-in/email") {
                setBody(SignInRequest(email, password))
            }

            // Any status outside 200..299, such as 401, returns from inside the try before the
            // success body is parsed, so the error body is read only here.
            if (response.status.value !in 200..299) {
                val body = response.bodyAsText()
                Log.w(TAG, "Sign in failed: ${response.status.value} $body")
                return AuthResult.Error(parseErrorMessage(body, response.status.value))
            }

            // A success reply with no matching cookie still yields Success, with an empty token.
            val sessionToken = extractSessionToken(response) ?: ""

            // If the body is not a JSON object, jsonObject throws and the catch below turns this
            // into an Error, even though the status was 2xx.
            val userJson = json.parseToJsonElement(response.bodyAsText())
                .jsonObject["user"]?.jsonObject

            // A missing id or name becomes "", and a missing email falls back to the address the
            // caller signed in with.
            AuthResult.Success(
                sessionToken = sessionToken,
                userId = userJson?.get("id")?.jsonPrimitive?.content ?: "",
                userName = userJson?.get("name")?.jsonPrimitive?.content ?: "",
                userEmail = userJson?.get("email")?.jsonPrimitive?.content ?: email
            )
        } catch (e: Exception) {
            Log.e(TAG, "Sign in error", e)
            // The exception's own message is used when present. "Network error" appears only when
            // it has none, whatever the cause of the failure.
            AuthResult.Error(e.message ?: "Network error")
        }
    }

    /**
     * Sign up with email, password, and name.
     */
    suspend fun signUpEmail(email: String, password: String, name: String): AuthResult {
        return try {
            val response = client.post("/api/auth/sign-up/email") {
                setBody(SignUpRequest(email, password, name))
            }

            if (response.status.value !in 200..299) {
                val body = response.bodyAsText()
                Log.w(TAG, "Sign up failed: ${response.status.value} $body")
                return AuthResult.Error(parseErrorMessage(body, response.status.value))
            }

            val sessionToken = extractSessionToken(response) ?: ""

            val userJson = json.parseToJsonElement(response.bodyAsText())
                .jsonObject["user"]?.jsonObject

            // Unlike sign-in, a missing name falls back to the name the caller supplied.
            AuthResult.Success(
                sessionToken = sessionToken,
                userId = userJson?.get("id")?.jsonPrimitive?.content ?: "",
                userName = userJson?.get("name")?.jsonPrimitive?.content ?: name,
                userEmail = userJson?.get("email")?.jsonPrimitive?.content ?: email
            )
        } catch (e: Exception) {
            Log.e(TAG, "Sign up error", e)
            AuthResult.Error(e.message ?: "Network error")
        }
    }

    /**
     * Exchange Google ID token for a Better Auth session.
     */
    suspend fun signInGoogle(idToken: String): AuthResult {
        return try {
            val response = client.post("/api/auth/sign-in/social") {
                setBody(GoogleSignInRequest(idToken = idToken))
            }

            if (response.status.value !in 200..299) {
                val body = response.bodyAsText()
                Log.w(TAG, "Google sign in failed: ${response.status.value} $body")
                return AuthResult.Error(parseErrorMessage(body, response.status.value))
            }

            val sessionToken = extractSessionToken(response) ?: ""

            val userJson = json.parseToJsonElement(response.bodyAsText())
                .jsonObject["user"]?.jsonObject

            // No caller input can stand in here, so every missing user field becomes "".
            AuthResult.Success(
                sessionToken = sessionToken,
                userId = userJson?.get("id")?.jsonPrimitive?.content ?: "",
                userName = userJson?.get("name")?.jsonPrimitive?.content ?: "",
                userEmail = userJson?.get("email")?.jsonPrimitive?.content ?: ""
            )
        } catch (e: Exception) {
            Log.e(TAG, "Google sign in error", e)
            AuthResult.Error(e.message ?: "Network error")
        }
    }

    /**
     * Sign out — asks the server to end the session.
     * Returns true if the server answered with a 2xx status.
     */
    suspend fun signOut(sessionToken: String): Boolean {
        return try {
            val response = client.post("/api/auth/sign-out") {
                // The token is always sent under the "__Secure-" cookie name, even if it was read
                // from the unprefixed cookie.
                headers.append("Cookie", "__Secure-better-auth.session_token=$sessionToken")
            }
            // Only the status is checked. The body is never read, and a thrown exception gives
            // false.
            response.status.value in 200..299
        } catch (e: Exception) {
            Log.e(TAG, "Sign out error", e)
            false
        }
    }

    /**
     * Scans every Set-Cookie header in order and returns the value of the first one starting with
     * either prefix. For example, "__Secure-better-auth.session_token=abc; Path=/" gives "abc",
     * and a cookie with no ';' gives everything after the prefix. Returns null when there is no
     * Set-Cookie header or none matches.
     */
    private fun extractSessionToken(response: HttpResponse): String? {
        // Parse "Set-Cookie: __Secure-better-auth.session_token=TOKEN; ..."
        val prefix = "__Secure-better-auth.session_token="
        val altPrefix = "better-auth.session_token="
        val cookies = response.headers.getAll("Set-Cookie") ?: return null
        for (cookie in cookies) {
            val matched = if (cookie.startsWith(prefix)) {
                prefix
            } else if (cookie.startsWith(altPrefix)) {
                altPrefix
            } else {
                null
            }
            if (matched != null) {
                return cookie.substringAfter(matched).substringBefore(";")
            }
        }
        return null
    }

    /**
     * Prefers "message", then "error", then "Error (code)" from a JSON-object body. The status
     * table is used only when parsing throws. For example, 401 with body "Unauthorized" gives
     * "Invalid email or password", while 401 with "{}" gives "Error (401)". A "message" that is an
     * object also throws in jsonPrimitive and falls to the table.
     */
    private fun parseErrorMessage(body: String, statusCode: Int): String {
        return try {
            val obj = json.parseToJsonElement(body).jsonObject
            obj["message"]?.jsonPrimitive?.content
                ?: obj["error"]?.jsonPrimitive?.content
                ?: "Error ($statusCode)"
        } catch (_: Exception) {
            when (statusCode) {
                401 -> "Invalid email or password"
                403 -> "Account not verified"
                409 -> "Account already exists"
                429 -> "Too many attempts, try again later"
                else -> "Error ($statusCode)"
            }
        }
    }

    // --- Request models ---

    @Serializable
    private data class SignInRequest(
        val email: String,
        val password: String
    )

    @Serializable
    private data class SignUpRequest(
        val email: String,
        val password: String,
        val name: String
    )

    @Serializable
    private data class GoogleSignInRequest(
        val provider: String = "google",
        val idToken: String
    )
}
