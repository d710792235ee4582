/*
 * Keeps the user's auth details in encrypted shared preferences and mirrors them in a StateFlow.
 * Each write edits the preferences and then rebuilds the state from them, so collectors see what
 * was stored. When no method is stored, the auth method falls back to the API key read from
 * SyncConfig.
 */
package com.norvetra.data.remote

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.norvetra.data.sync.SyncConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runBlocking

class AuthManager(private val context: Context) {

    companion object {
        private const val PREFS_NAME = "norvetra_auth_prefs"
        private const val KEY_AUTH_METHOD = "auth_method"
        private const val KEY_SESSION_TOKEN = "session_token"
        private const val KEY_ACTIVE_BAND_ID = "active_band_id"
        private const val KEY_ACTIVE_BAND_NAME = "active_band_name"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_EMAIL = "user_email"
    }

    /**
     * Created on first access, which already happens during construction because the _authState
     * initializer reads through it.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Must stay below prefs, since loadAuthState reads prefs and the lazy delegate only exists
     * once its declaration has run.
     */
    private val _authState = MutableStateFlow(loadAuthState())
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    val authMethod: AuthMethod
        get() {
            val stored = prefs.getString(KEY_AUTH_METHOD, "none") ?: "none"
            // clearSession stores "none", which still falls through to the API key check below, so
            // logging out still reports API_KEY while a key is configured.
            return when {
                stored == "session" -> AuthMethod.SESSION
                stored == "api-key" -> AuthMethod.API_KEY
                // No explicit method stored: a configured API key still counts as logged in
                getApiKey().isNotBlank() -> AuthMethod.API_KEY
                else -> AuthMethod.NONE
            }
        }

    /**
     * apply() updates the in-memory values at once and writes to disk later, so the reload below
     * already sees the new session.
     */
    fun saveSession(token: String, userName: String, email: String) {
        prefs.edit()
            .putString(KEY_AUTH_METHOD, "session")
            .putString(KEY_SESSION_TOKEN, token)
            .putString(KEY_USER_NAME, userName)
            .putString(KEY_USER_EMAIL, email)
            .apply()
        _authState.value = loadAuthState()
    }

    /**
     * Clears the active band as well as the user, but leaves the API key in SyncConfig untouched.
     */
    fun clearSession() {
        prefs.edit()
            .putString(KEY_AUTH_METHOD, "none")
            .remove(KEY_SESSION_TOKEN)
            .remove(KEY_ACTIVE_BAND_ID)
            .remove(KEY_ACTIVE_BAND_NAME)
            .remove(KEY_USER_NAME)
            .remove(KEY_USER_EMAIL)
            .apply()
        _authState.value = loadAuthState()
    }

    fun getSessionToken(): String? = prefs.getString(KEY_SESSION_TOKEN, null)

    fun getActiveBandId(): String? = prefs.getString(KEY_ACTIVE_BAND_ID, null)

    /**
     * A null bandName keeps any name already stored, so switching from band A to band B without a
     * name still shows A's name.
     */
    fun setActiveBandId(bandId: String, bandName: String? = null) {
        val editor = prefs.edit().putString(KEY_ACTIVE_BAND_ID, bandId)
        if (bandName != null) editor.putString(KEY_ACTIVE_BAND_NAME, bandName)
        editor.apply()
        _authState.value = loadAuthState()
    }

    fun getUserName(): String? = prefs.getString(KEY_USER_NAME, null)

    fun getUserEmail(): String? = prefs.getString(KEY_USER_EMAIL, null)

    fun isLoggedIn(): Boolean = authMethod != AuthMethod.NONE

    /**
     * Blocks the calling thread until the DataStore read finishes; any exception yields an empty
     * key, which authMethod treats as no key.
     */
    fun getApiKey(): String = runBlocking {
        try {
            SyncConfig.fromDataStore(context).apiKey
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Uses the same blocking read as getApiKey, with a fixed default URL when reading fails.
     */
    fun getServerUrl(): String = runBlocking {
        try {
            SyncConfig.fromDataStore(context).serverUrl
        } catch (e: Exception) {
            "https://api.app.example"
        }
    }

    /**
     * Runs at construction and after every write; reading authMethod may trigger the blocking
     * SyncConfig read.
     */
    private fun loadAuthState(): AuthState {
        return AuthState(
            method = authMethod,
            userName = prefs.getString(KEY_USER_NAME, null),
            userEmail = prefs.getString(KEY_USER_EMAIL, null),
            activeBandId = prefs.getString(KEY_ACTIVE_BAND_ID, null),
            activeBandName = prefs.getString(KEY_ACTIVE_BAND_NAME, null),
        )
    }
}
