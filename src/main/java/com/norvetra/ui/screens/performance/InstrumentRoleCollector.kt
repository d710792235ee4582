/*
 * On each emitted instrument role, asks the view model to load that role's part for the current
 * song.
 */
package com.norvetra.ui.screens.performance

import com.norvetra.data.model.InstrumentRole

import kotlinx.coroutines.flow.FlowCollector

class InstrumentRoleCollector(private val viewModel: PerformanceViewModel) : FlowCollector<InstrumentRole> {
    override suspend fun emit(value: InstrumentRole) {
        viewModel.loadPartForCurrentSong(value)
    }
}
