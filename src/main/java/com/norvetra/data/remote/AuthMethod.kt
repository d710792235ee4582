/*
 * Names which credential identifies the user; NONE means logged out.
 */
package com.norvetra.data.remote

enum class AuthMethod { SESSION, API_KEY, NONE }
