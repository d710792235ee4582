/*
 * Keeps the one chosen instrument role in a preferences DataStore, stored as its enum name string.
 * selectedRole turns that string back into an InstrumentRole and emits again on every change, so
 * setRole and clearRole show up in it at once.
 */
package com.norvetra.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.norvetra.data.model.InstrumentRole
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal val Context.roleDataStore by preferencesDataStore(name = "role_prefs")

class RoleRepository(private val context: Context) {

    companion object {
        private val ROLE_KEY = stringPreferencesKey("instrument_role")
    }

    // Emits null while no role has been saved
    val selectedRole: Flow<InstrumentRole?> = context.roleDataStore.data.map { prefs ->
        prefs[ROLE_KEY]?.let { InstrumentRole.fromString(it) }
    }

    // Writes role.name, the string that selectedRole reads back through InstrumentRole.fromString.
    suspend fun setRole(role: InstrumentRole) {
        context.roleDataStore.edit { prefs -> prefs[ROLE_KEY] = role.name }
    }

    // After removal, selectedRole emits null again.
    suspend fun clearRole() {
        context.roleDataStore.edit { prefs -> prefs.remove(ROLE_KEY) }
    }
}
