/*
 * Shows the ChordPro viewer for the song whose id is carried in the back-stack entry's "songId"
 * argument; its back callback pops this entry off the NavHostController.
 */
package com.norvetra.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvetra.ui.screens.viewer.ChordProViewerScreen

/** ChordPro viewer destination of the NorveTra navigation graph. */
internal class ChordProViewerDestination(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Without a songId argument the composable returns early and draws nothing for this entry.
        val songId = backStackEntry.arguments?.getString("songId") ?: return
        val onBack: () -> Unit = { navController.popBackStack() }
        ChordProViewerScreen(
            songId = songId,
            onNavigateBack = onBack,
        )
    }
}
