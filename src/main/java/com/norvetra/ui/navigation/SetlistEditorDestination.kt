/*
 * Shows the setlist editor for the back-stack entry's "setlistId" argument, drawing nothing when
 * that argument is absent, and maps the screen's callbacks onto the NavHostController: songs open
 * a viewer chosen by file type, performance ids open one of two performance routes, and back pops
 * the current entry.
 */
package com.norvetra.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvetra.data.model.FileType
import com.norvetra.data.model.Song
import com.norvetra.ui.screens.setlist.SetlistEditorScreen

/** Setlist editor destination of the NorveTra navigation graph. */
internal class SetlistEditorDestination(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        val setlistId = backStackEntry.arguments?.getString("setlistId") ?: return
        val onOpenSong: (Song) -> Unit = { song ->
            val route = when (song.fileType) {
                FileType.PDF      -> Screen.PdfViewer.createRoute(song.id)
                FileType.CHORDPRO -> Screen.ChordProViewer.createRoute(song.id)
                FileType.GFR      -> Screen.GfrViewer.createRoute(song.id)
            }
            navigateSafe(navController, route)
        }
        // Both performance callbacks call navigate directly, not through navigateSafe as the song
        // callback does.
        val onPerformance: (String) -> Unit = { id -> navController.navigate(Screen.Performance.createRoute(id)) }

        val onPulsePerformance: (String) -> Unit = { id -> navController.navigate(Screen.PulsePerformance.createRoute(id)) }


        val onBack: () -> Unit = { navController.popBackStack() }
        SetlistEditorScreen(
            setlistId = setlistId,
            onOpenSong = onOpenSong,
            onPerformance = onPerformance,
            onPulsePerformance = onPulsePerformance,
            onNavigateBack = onBack,
        )
    }
}
