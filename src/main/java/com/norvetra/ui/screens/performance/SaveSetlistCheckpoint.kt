/*
 * Stores the given song index as the checkpoint for the view model's setlist.
 */
package com.norvetra.ui.screens.performance

internal suspend fun saveSetlistCheckpoint(viewModel: PerformanceViewModel, index: Int) {
    viewModel.performanceStateRepo.saveCheckpoint(viewModel.setlistId, index)
}
