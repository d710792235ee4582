package com.norvetra.ui.navigation

import androidx.lifecycle.Lifecycle
import androidx.navigation.NavHostController

// Until NorveTraNavGraph.kt joins the build: the same extension as there (delete one at the merge).
// Navigates only while the current back stack entry is at least RESUMED.
internal fun NavHostController.navigateSafe(route: String) {
    if (currentBackStackEntry?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) {
        navigate(route)
    }
}

// The destinations call it in this form too.
@JvmName("navigateSafeWith")
internal fun navigateSafe(navController: NavHostController, route: String) = navController.navigateSafe(route)
