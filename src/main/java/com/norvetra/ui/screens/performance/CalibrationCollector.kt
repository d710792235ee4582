/*
 * Writes each emitted pixels-per-beat value, null included, straight into the view model's state.
 */
package com.norvetra.ui.screens.performance

import kotlinx.coroutines.flow.FlowCollector

class CalibrationCollector(private val viewModel: PerformanceViewModel) : FlowCollector<Float?> {
    override suspend fun emit(value: Float?) {
        viewModel._pixelsPerBeat.value = value
    }
}
