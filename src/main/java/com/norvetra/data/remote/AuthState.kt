/*
 * Holds the auth fields that AuthManager publishes through its StateFlow.
 */
package com.norvetra.data.remote

data class AuthState(
    val method: AuthMethod = AuthMethod.NONE,
    val userName: String? = null,
    val userEmail: String? = null,
    val activeBandId: String? = null,
    val activeBandName: String? = null,
)
