@file:JvmName("RoleRepositoryKt")

package com.norvetra.data.repository

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore for the role_prefs file; no other DataStore may open that file
 * in the process.
 */
internal val Context.roleDataStore by preferencesDataStore(name = "role_prefs")
