/*
 * Shows the studio screen for the songId string in the back stack entry's arguments, and pops the
 * navigation stack on back.
 */
package com.norvetra.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvetra.ui.screens.studio.StudioScreen

class StudioDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Without arguments or a songId the destination returns early and renders nothing.
        val args = backStackEntry.arguments ?: return
        val songId = args.getString("songId") ?: return
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        StudioScreen(songId = songId, onBack = onBack)
    }
}
