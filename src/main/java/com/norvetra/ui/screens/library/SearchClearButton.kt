/*
 * Shows a close button that clears the library search by sending an empty query to the view model.
 */
package com.norvetra.ui.screens.library

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun SearchClearButton(viewModel: LibraryViewModel, searchQuery: State<String>) {
    // The button is hidden while the query is empty, since there is nothing to clear.
    if (searchQuery.value.isNotEmpty()) {
        IconButton(onClick = { viewModel.onSearchQueryChanged("") }) {
            Icon(Icons.Default.Close, contentDescription = "Clear search")
        }
    }
}
