/*
 * Shows the feedback screen as a graph destination; its only wiring is a back callback that pops
 * the current entry from the shared NavHostController, and the back-stack entry goes unread.
 */
package com.norvetra.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvetra.ui.screens.settings.FeedbackScreen

/** Feedback destination of the NorveTra navigation graph. */
internal class FeedbackDestination(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = { navController.popBackStack() }
        FeedbackScreen(
            onNavigateBack = onBack,
        )
    }
}
