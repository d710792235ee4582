/*
 * Stand-in for Google sign-in, a sign-in service that is not rebuilt here. It hands the login
 * screen an ID token for this installation: a random token made once and kept in the app's
 * preferences. The sync server stand-in (SyncServerStub, POST /api/auth/sign-in/social) accepts
 * any such token as one account. No Google account or Google service is involved.
 */
package com.norvetra.stub.signin

import android.content.Context
import java.util.UUID

object GoogleSignInStub {
    fun idToken(context: Context): String {
        val prefs = context.getSharedPreferences("google_sign_in_stub", Context.MODE_PRIVATE)
        return prefs.getString("id_token", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("id_token", it).apply() }
    }
}
