/*
 * A function object that forwards each search query to the view model.
 */
package com.norvetra.ui.screens.library

private class SearchQueryChanged(private val viewModel: LibraryViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onSearchQueryChanged(query)
    }
}
