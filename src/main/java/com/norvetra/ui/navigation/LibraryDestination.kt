/*
 * Builds the library screen and routes its events. A tapped song opens the viewer that matches its
 * file type, and editing a song opens its studio route. Picked files go to importFilesAndNavigate
 * on a background coroutine, together with the import view model and navController.
 */
package com.norvetra.ui.navigation

import android.content.ContentResolver
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvetra.NorveTraApplication
import com.norvetra.data.model.FileType
import com.norvetra.data.model.Song
import com.norvetra.ui.screens.import_.ImportViewModel
import com.norvetra.ui.screens.library.LibraryScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class LibraryDestination(private val navController: NavHostController, private val importViewModel: ImportViewModel,) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val context = LocalContext.current
        val app = context.applicationContext as NorveTraApplication
        // This scope is tied to the composition, so leaving this destination cancels any import
        // still running in it.
        val scope = rememberCoroutineScope()

        LibraryScreen(
            onSongClick = remember(navController) {
                { song: Song ->
                    val route = when (song.fileType) {
                        FileType.PDF -> Screen.PdfViewer.createRoute(song.id)
                        FileType.CHORDPRO -> Screen.ChordProViewer.createRoute(song.id)
                        FileType.GFR -> Screen.Studio.createRoute(song.id)
                    }
                    navController.navigateSafe(route)
                }
            },
            onImportFiles = remember(scope, app, importViewModel, navController) {
                { uris: List<Uri>, resolver: ContentResolver ->
                    scope.launch(Dispatchers.IO) {
                        importFilesAndNavigate(uris, resolver, app, importViewModel, navController)
                    }
                    // Ends the lambda with Unit so that its result is Unit rather than the Job
                    // returned by launch.
                    Unit
                }
            },
            onSongEdit = remember(navController) {
                { songId: String ->
                    navController.navigateSafe(Screen.Studio.createRoute(songId))
                }
            },
        )
    }
}
