/*
 * Wraps RoleSelectionScreen in a callable route object whose back action pops the injected
 * NavHostController's back stack, returning to the previous destination.
 */
package com.norvetra.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvetra.ui.screens.settings.RoleSelectionScreen

class RoleSelectionRoute(
    private val navController: NavHostController
) {
    /**
     * Takes the two values a navigation destination's content lambda supplies.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        RoleSelectionScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
