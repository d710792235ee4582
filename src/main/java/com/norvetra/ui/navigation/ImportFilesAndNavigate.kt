package com.norvetra.ui.navigation

import android.content.ContentResolver
import android.net.Uri
import androidx.navigation.NavHostController
import com.norvetra.NorveTraApplication
import com.norvetra.ui.screens.import_.ImportViewModel
import com.norvetra.ui.screens.library.ImportHelper
import com.norvetra.util.importer.ImportResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports files and navigates to the report screen.
 * Successful imports are checked for duplicates by content hash, title and artist.
 */
suspend fun importFilesAndNavigate(
    uris: List<Uri>,
    resolver: ContentResolver,
    app: NorveTraApplication,
    importViewModel: ImportViewModel,
    navController: NavHostController
) {
    // Files are imported one after another, and results keep the order of uris.
    val importResults = uris.map { uri ->
        val result = ImportHelper.importFile(uri, resolver)
        if (result is ImportResult.Success) {
            // Only successful imports are checked for duplicates; failures pass through unchanged.
            val existing = app.songRepository.checkDuplicate(
                result.contentHash, result.document.title, result.document.artist
            )
            if (existing != null) ImportResult.Duplicate(result, existing) else result
        } else result
    }
    // An empty uri list enqueues nothing and stays on the current screen.
    if (importResults.isNotEmpty()) {
        // Queue and navigation updates run on Main, and results are enqueued first so the report
        // screen finds them.
        withContext(Dispatchers.Main) {
            importViewModel.queuedUris = uris
            importViewModel.enqueueResults(importResults)
            navController.navigateSafe(Screen.ImportReport.route)
        }
    }
}

/** Imports the queued files again (the report's retry) and shows the new report. */
suspend fun importQueuedFilesAndNavigate(
    app: NorveTraApplication,
    importViewModel: ImportViewModel,
    navController: NavHostController
) = withContext(Dispatchers.IO) {
    importFilesAndNavigate(importViewModel.queuedUris, app.contentResolver, app, importViewModel, navController)
}
