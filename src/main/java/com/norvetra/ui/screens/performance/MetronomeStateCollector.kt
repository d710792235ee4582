/*
 * Copies each metronome state's running flag and current beat into the screen state, then saves
 * the running flag with the current song's effective BPM.
 */
package com.norvetra.ui.screens.performance

import com.norvetra.sync.model.MetronomeState

import kotlinx.coroutines.flow.FlowCollector

class MetronomeStateCollector(private val viewModel: PerformanceViewModel) : FlowCollector<MetronomeState> {
    override suspend fun emit(value: MetronomeState) {
        // A null state stays null, so the later save gets a null BPM.
        viewModel._state.value = viewModel._state.value?.copy(
            isMetronomeRunning = value.isRunning,
            currentBeat = value.currentBeat
        )
        viewModel.saveMetronomeState(value.isRunning, viewModel._state.value?.currentSong?.effectiveBpm)
    }
}
