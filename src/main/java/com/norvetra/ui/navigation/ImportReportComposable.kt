/*
 * Hosts the import report screen, whose Retry and Next callbacks drive a queue held in the shared
 * ImportViewModel. Retry imports the queued URIs again in a coroutine and opens a fresh report,
 * while Next advances the queue and returns to the library once advanceQueue reports nothing left.
 */
package com.norvetra.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvetra.NorveTraApplication
import com.norvetra.ui.screens.import_.ImportReportScreen
import com.norvetra.ui.screens.import_.ImportViewModel
import kotlinx.coroutines.launch

class ImportReportComposable(
    private val importViewModel: ImportViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val context = LocalContext.current
        // Assumes the manifest's application class is NorveTraApplication; any other class throws
        // ClassCastException here.
        val app = context.applicationContext as NorveTraApplication
        // This scope is cancelled when the composable leaves composition, which also stops an
        // unfinished retry.
        val coroutineScope = rememberCoroutineScope()
        ImportReportScreen(
            viewModel = importViewModel,
            onRetryImport = {
                coroutineScope.launch {
                    importQueuedFilesAndNavigate(app, importViewModel, navController)
                }
            },
            onNext = {
                val hasMore = importViewModel.advanceQueue()
                if (!hasMore) {
                    // inclusive = false keeps the library entry and pops only what sits above it.
                    navController.popBackStack(
                        Screen.Library.route, inclusive = false
                    )
                }
            }
        )
    }
}
