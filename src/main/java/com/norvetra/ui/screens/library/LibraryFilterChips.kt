/*
 * Renders one filter chip for each of three library view modes. Selection is read from the passed
 * viewMode state, and a click only asks the view model to change mode. The highlight moves when
 * that state changes and this composable recomposes.
 */
package com.norvetra.ui.screens.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvetra.ui.theme.LibraryViewMode

@Composable
fun LibraryFilterChips(viewModel: LibraryViewModel, viewMode: State<LibraryViewMode>) {
    Row(
        modifier = Modifier.padding(end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each chip is selected only when the current mode equals its own, so at most one is
        // highlighted at a time.
        FilterChip(
            selected = viewMode.value == LibraryViewMode.ALL_SONGS,
            onClick = { viewModel.setViewMode(LibraryViewMode.ALL_SONGS) },
            label = { Text("All Songs") }
        )
        FilterChip(
            selected = viewMode.value == LibraryViewMode.BY_ARTIST,
            onClick = { viewModel.setViewMode(LibraryViewMode.BY_ARTIST) },
            label = { Text("By Artist") }
        )
        FilterChip(
            selected = viewMode.value == LibraryViewMode.BY_FOLDER,
            onClick = { viewModel.setViewMode(LibraryViewMode.BY_FOLDER) },
            label = { Text("By Folder") }
        )
    }
}
