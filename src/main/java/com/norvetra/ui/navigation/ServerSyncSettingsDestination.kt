/*
 * Shows the server-sync settings screen; its back callback pops the current entry, and its band
 * setup action goes through navigateSafe to the band setup destination.
 */
package com.norvetra.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvetra.ui.screens.settings.ServerSyncSettingsScreen

/** Server-sync settings destination of the NorveTra navigation graph. */
internal class ServerSyncSettingsDestination(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = { navController.popBackStack() }
        // Mirrors the band setup destination's server-sync callback, so each of the two settings
        // screens can open the other.
        val onBandSetup: () -> Unit = { navigateSafe(navController, Screen.BandSetup.route) }
        ServerSyncSettingsScreen(
            onBack = onBack,
            onBandSetup = onBandSetup,
        )
    }
}
