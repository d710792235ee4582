/*
 * Builds the setlist list screen and opens the setlist editor when a setlist is tapped, passing
 * its id to Screen.SetlistEditor.createRoute and navigating there.
 */
package com.norvetra.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvetra.ui.screens.setlist.SetlistListScreen

internal class SetlistListDestination(private val navController: NavHostController,) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The click lambda is remembered per navController, so the screen receives the same
        // instance across recompositions, and the tapped id goes into the route unchanged.
        SetlistListScreen(
            onSetlistClick = remember(navController) {
                { setlistId: String -> navController.navigate(Screen.SetlistEditor.createRoute(setlistId)) }
            },
        )
    }
}
