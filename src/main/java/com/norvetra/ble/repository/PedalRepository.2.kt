package com.norvetra.ble.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore for "pedal_prefs"; a second active instance on that file
 * fails.
 */
private val Context.pedalDataStore: DataStore<Preferences> by preferencesDataStore(name = "pedal_prefs")
