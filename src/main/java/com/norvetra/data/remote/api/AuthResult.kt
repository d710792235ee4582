package com.norvetra.data.remote.api

/**
 * Outcome of a sign-up or sign-in call. Success carries the session token from the server's
 * cookie, which may be empty when the server sent none.
 */
sealed class AuthResult {
    data class Success(
        val sessionToken: String,
        val userId: String,
        val userName: String,
        val userEmail: String
    ) : AuthResult()

    data class Error(val message: String) : AuthResult()
}
