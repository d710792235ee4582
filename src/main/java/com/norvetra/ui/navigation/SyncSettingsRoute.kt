/*
 * Wraps SyncSettingsScreen in a callable route object. Leaving the screen pops the injected
 * NavHostController's back stack, which returns the user to the previous destination.
 */
package com.norvetra.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvetra.ui.screens.settings.SyncSettingsScreen

class SyncSettingsRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        SyncSettingsScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
