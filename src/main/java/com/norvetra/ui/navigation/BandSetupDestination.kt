/*
 * Renders the band setup settings screen inside the navigation graph and wires its callbacks to
 * the shared NavHostController, so that back pops the current entry.
 */
package com.norvetra.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvetra.ui.screens.settings.BandSetupScreen

/** Band setup settings destination of the NorveTra navigation graph. */
internal class BandSetupDestination(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = { navController.popBackStack() }
        // Leads to the server-sync settings destination, which in turn links back here through its
        // own band setup callback.
        val onServerSync: () -> Unit = { navigateSafe(navController, Screen.ServerSync.route) }
        BandSetupScreen(
            onNavigateBack = onBack,
            onServerSync = onServerSync,
        )
    }
}
