/*
 * Builds the pedal settings screen and wires its only callback, back, to popping one entry off the
 * navController back stack. The lambda is remembered per navController, so it keeps its identity
 * across recompositions.
 */
package com.norvetra.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvetra.ui.screens.settings.PedalSettingsScreen

internal class PedalSettingsDestination(private val navController: NavHostController,) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        PedalSettingsScreen(
            onBack = remember(navController) {
                { navController.popBackStack() }
            },
        )
    }
}
