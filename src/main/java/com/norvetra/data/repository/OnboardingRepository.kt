/*
 * Persists one boolean flag for whether onboarding is finished, in a Preferences DataStore named
 * onboarding_prefs. Readers collect isOnboardingComplete, which emits false until
 * markOnboardingComplete has written true; nothing in this class sets the flag back to false.
 */
package com.norvetra.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.onboardingDataStore: DataStore<Preferences> by preferencesDataStore(name = "onboarding_prefs")

class OnboardingRepository(private val context: Context) {

    companion object {
        private val ONBOARDING_COMPLETE_KEY = booleanPreferencesKey("onboarding_complete")
    }

    val isOnboardingComplete: Flow<Boolean> = context.onboardingDataStore.data.map {
        // A missing key, as on a fresh install, reads as false.
        preferences -> preferences[ONBOARDING_COMPLETE_KEY] ?: false
    }

    suspend fun markOnboardingComplete(){
        context.onboardingDataStore.edit {
                preferences -> preferences[ONBOARDING_COMPLETE_KEY] = true
        }
    }
}
