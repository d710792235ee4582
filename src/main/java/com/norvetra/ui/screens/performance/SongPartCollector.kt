package com.norvetra.ui.screens.performance

import android.net.Uri

import com.norvetra.data.local.entities.SongPartEntity

import kotlinx.coroutines.flow.FlowCollector

class SongPartCollector(private val viewModel: PerformanceViewModel) : FlowCollector<SongPartEntity?> {
    override suspend fun emit(value: SongPartEntity?) {
        // A null part clears rolePartFileUri. A null state stays null.
        viewModel._state.value = viewModel._state.value?.copy(
            rolePartFileUri = value?.let { Uri.parse(it.fileUri) }
        )
    }
}
