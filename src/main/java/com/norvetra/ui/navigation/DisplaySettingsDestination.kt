/*
 * Builds the display settings screen for a navigation graph and turns its callbacks into moves on
 * the shared NavHostController. Six callbacks navigate to a settings or band route through
 * navigateSafe, and back pops one entry. Logout clears the application's auth session and
 * invalidates its API client, then goes to the login route with the back stack emptied.
 */
package com.norvetra.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvetra.NorveTraApplication
import com.norvetra.ui.screens.settings.DisplaySettingsScreen

internal class DisplaySettingsDestination(private val navController: NavHostController,) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val settingsContext = LocalContext.current
        // This cast throws if the application class is not NorveTraApplication.
        val settingsApp = settingsContext.applicationContext as NorveTraApplication

        // Each callback is wrapped in remember, keyed on what it captures, so the screen gets the
        // same lambda instance on recomposition until navController or the application object
        // changes.
        DisplaySettingsScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
            onPedalSettings = remember(navController) { { navController.navigateSafe(Screen.PedalSettings.route) } },
            onSyncSettings = remember(navController) { { navController.navigateSafe(Screen.SyncSettings.route) } },
            onRoleSettings = remember(navController) { { navController.navigateSafe(Screen.RoleSettings.route) } },
            onServerSync = remember(navController) { { navController.navigateSafe(Screen.ServerSync.route) } },
            onFeedback = remember(navController) { { navController.navigateSafe(Screen.Feedback.route) } },
            onSwitchBand = remember(navController) { { navController.navigateSafe(Screen.BandSelector.route) } },
            onLogout = remember(settingsApp, navController) {
                {
                    // Clear all auth state
                    settingsApp.authManager.clearSession()
                    // Both resets run before the navigate call, so the auth state is already
                    // cleared when the login route is reached.
                    settingsApp.apiClient.invalidate()

                    // Navigate to login, clearing entire back stack
                    navController.navigate(Screen.Login.route) {
                        popUpTo(0) { inclusive = true }
                    }
                }
            },
        )
    }
}
