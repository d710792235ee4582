/*
 * Shows the performance screen for the setlistId string found in the back stack entry's arguments,
 * and wires its back action to popping the navigation stack.
 */
package com.norvetra.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvetra.ui.screens.performance.PerformanceScreen

class PerformanceDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val args = backStackEntry.arguments ?: return
        // A missing arguments bundle or setlistId ends composition here, so nothing is drawn for
        // this entry.
        val setlistId = args.getString("setlistId") ?: return
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        PerformanceScreen(setlistId = setlistId, onBack = onBack)
    }
}
