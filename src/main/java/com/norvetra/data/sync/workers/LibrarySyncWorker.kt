package com.norvetra.data.sync.workers

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// DataStore extension
private val Context.syncWorkerDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sync_worker_preferences"
)
