package com.norvetra.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one shared DataStore per process for "tooltip_prefs"; a second instance on
 * that file fails.
 */
internal val Context.tooltipDataStore: DataStore<Preferences> by preferencesDataStore(name = "tooltip_prefs")
