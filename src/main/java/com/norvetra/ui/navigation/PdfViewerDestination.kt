/*
 * Shows the PDF viewer for the song named by the back-stack entry's "songId" argument, passing a
 * back callback that pops this entry from the NavHostController.
 */
package com.norvetra.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvetra.ui.screens.viewer.PdfViewerScreen

/** PDF viewer destination of the NorveTra navigation graph. */
internal class PdfViewerDestination(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // A missing or null argument ends composition of this entry early, leaving it blank.
        val songId = backStackEntry.arguments?.getString("songId") ?: return
        val onBack: () -> Unit = { navController.popBackStack() }
        PdfViewerScreen(
            songId = songId,
            onNavigateBack = onBack,
        )
    }
}
