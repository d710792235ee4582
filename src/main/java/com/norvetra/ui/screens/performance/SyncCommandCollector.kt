/*
 * Hands every incoming sync command to the view model's handler, adding no filtering or state.
 */
package com.norvetra.ui.screens.performance

import com.norvetra.sync.model.SyncCommand

import kotlinx.coroutines.flow.FlowCollector

class SyncCommandCollector(private val viewModel: PerformanceViewModel) : FlowCollector<SyncCommand> {
    override suspend fun emit(value: SyncCommand) {
        viewModel.handleIncomingSyncCommand(value)
    }
}
