/*
 * Builds the pulse performance screen for a setlist. It reads setlistId from the entry's arguments
 * and obtains a view model through a factory that receives that id. The view model is handed to
 * the screen together with a back action that pops the stack.
 */
package com.norvetra.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvetra.ui.screens.performance.PulsePerformanceScreen
import com.norvetra.ui.screens.performance.PulsePerformanceViewModel

class PulsePerformanceDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val args = backStackEntry.arguments ?: return
        val setlistId = args.getString("setlistId") ?: return
        // A new factory is built on every recomposition, but viewModel only uses it when no
        // instance exists yet in the current owner, so later recompositions reuse the first view
        // model.
        val factory = PulsePerformanceViewModel.Factory(setlistId)
        val vm: PulsePerformanceViewModel = viewModel(factory = factory)
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        PulsePerformanceScreen(viewModel = vm, onBack = onBack)
    }
}
