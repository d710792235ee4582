/*
 * Replaces the view model's cached sync config with each newly emitted value.
 */
package com.norvetra.ui.screens.performance

import com.norvetra.data.sync.SyncConfig

import kotlinx.coroutines.flow.FlowCollector

class SyncConfigCollector(private val viewModel: PerformanceViewModel) : FlowCollector<SyncConfig> {
    override suspend fun emit(value: SyncConfig) {
        viewModel.cachedSyncConfig = value
    }
}
