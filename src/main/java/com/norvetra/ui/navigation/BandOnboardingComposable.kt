/*
 * Hosts the band onboarding screen as a navigation destination and sends the user to the library
 * once it reports completion.
 */
package com.norvetra.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvetra.ui.screens.auth.BandOnboardingScreen

class BandOnboardingComposable(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        BandOnboardingScreen(
            onComplete = {
                navController.navigate(Screen.Library.route) {
                    // Popping to 0 inclusively empties the back stack, so Back from the library
                    // cannot return here.
                    popUpTo(0) { inclusive = true }
                }
            }
        )
    }
}
