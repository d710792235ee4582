/*
 * Passes pedal events to the view model only while pedal control is enabled; other events are
 * dropped.
 */
package com.norvetra.ui.screens.performance

import com.norvetra.ble.model.PedalEvent

import kotlinx.coroutines.flow.FlowCollector

class PedalEventCollector(private val viewModel: PerformanceViewModel) : FlowCollector<PedalEvent> {
    override suspend fun emit(value: PedalEvent) {
        val currentState = viewModel._state.value
        // A null state counts as disabled.
        if (currentState?.pedalControlEnabled == true) {
            viewModel.handlePedalEvent(value)
        }
    }
}
