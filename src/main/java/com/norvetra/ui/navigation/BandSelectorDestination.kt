/*
 * Hosts the band selector screen as a navigation destination and turns its three choices into
 * navigation actions on the held controller. Picking a band opens the library. Creating a band
 * opens onboarding. Joining a band also opens onboarding, but through navigateSafe. Each callback
 * is remembered against the controller, so the screen gets the same lambda instances across
 * recompositions.
 */
package com.norvetra.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvetra.ui.screens.auth.BandSelectorScreen

class BandSelectorDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Clears the whole back stack before showing the library
        val onLibrary = remember(navController) { {
            navController.navigate(Screen.Library.route) { popUpTo(0) { inclusive = true } }
        }}
        // Popping up to and including the selector removes it from the stack, so pressing back
        // from onboarding does not return here.
        val onOnboarding = remember(navController) { {
            navController.navigate(Screen.BandOnboarding.route) { popUpTo(Screen.BandSelector.route) { inclusive = true } }
        }}
        // Same route as onOnboarding but sent through navigateSafe with no popUpTo of its own, so
        // how the stack is handled rests with that helper.
        val onOnboardingSafe: () -> Unit = remember(navController) { {
            navigateSafe(navController, Screen.BandOnboarding.route)
        }}
        BandSelectorScreen(
            onBandSelected = onLibrary,
            onCreateBand = onOnboarding,
            onJoinBand = onOnboardingSafe
        )
    }
}
