/*
 * Builds the app's navigation graph: it picks a start route once from the stored auth method, then
 * maps each Screen route to the destination that draws it. One ImportViewModel, held at graph
 * level, goes to both Library and ImportReport, so the two screens share its state. Leaving Login
 * clears it from the back stack. The navigateSafe helper ignores calls made while the top entry is
 * not yet resumed, such as during a transition.
 */
package com.norvetra.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.norvetra.NorveTraApplication
import com.norvetra.data.remote.AuthMethod
import com.norvetra.ui.screens.auth.LoginScreen
import com.norvetra.ui.screens.import_.ImportViewModel

// Navigates only while the current back stack entry is at least RESUMED.
internal fun NavHostController.navigateSafe(route: String) {
    // With no current entry, the null chain yields null rather than true, so nothing happens.
    if (currentBackStackEntry?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) {
        navigate(route)
    }
}

/**
 * The extension and this function compile to the same JVM signature, so the JvmName is needed to
 * avoid a platform declaration clash.
 */
@JvmName("navigateSafeOn")
internal fun navigateSafe(navController: NavHostController, route: String) = navController.navigateSafe(route)

@Composable
fun NorveTraNavGraph(navController: NavHostController, modifier: Modifier = Modifier) {
    // remember keeps this instance across recompositions only; it is rebuilt whenever this
    // composable leaves and re-enters composition.
    val importViewModel = remember { ImportViewModel() }
    // Throws ClassCastException if the application is not a NorveTraApplication.
    val app = LocalContext.current.applicationContext as NorveTraApplication
    // Computed once with no keys, so a later auth change does not move the start route. SESSION or
    // API_KEY opens Library; NONE opens Login.
    val startDestination = remember {
        when (app.authManager.authMethod) {
            AuthMethod.SESSION, AuthMethod.API_KEY -> Screen.Library.route
            AuthMethod.NONE -> Screen.Login.route
        }
    }

    NavHost(navController = navController, startDestination = startDestination, modifier = modifier) {
        composable(Screen.Login.route) {
            // Both paths pop Login inclusively, so pressing back afterwards leaves the graph
            // instead of returning to Login. They call navigate directly rather than navigateSafe.
            LoginScreen(
                onLoginSuccess = { navController.navigate(Screen.BandSelector.route) { popUpTo(Screen.Login.route) { inclusive = true } } },
                onAnonymous = { navController.navigate(Screen.Library.route) { popUpTo(Screen.Login.route) { inclusive = true } } },
            )
        }
        // Each destination object is built with navController on every composition of its entry
        // and invoked with the animated scope and back stack entry.
        composable(Screen.BandSelector.route) { BandSelectorDestination(navController)(this, it) }
        composable(Screen.BandOnboarding.route) { BandOnboardingComposable(navController)(this, it) }
        composable(Screen.Library.route) { LibraryDestination(navController, importViewModel)(this, it) }
        composable(Screen.SetlistList.route) { SetlistListDestination(navController)(this, it) }
        composable(Screen.Settings.route) { DisplaySettingsDestination(navController)(this, it) }
        composable(Screen.PedalSettings.route) { PedalSettingsDestination(navController)(this, it) }
        composable(Screen.SyncSettings.route) { SyncSettingsRoute(navController)(this, it) }
        composable(Screen.RoleSettings.route) { RoleSelectionRoute(navController)(this, it) }
        // These destinations expose Content as a member extension, so they are entered through
        // with.
        composable(Screen.ServerSync.route) { with(ServerSyncSettingsDestination(navController)) { Content(it) } }
        composable(Screen.Feedback.route) { with(FeedbackDestination(navController)) { Content(it) } }
        composable(Screen.BandSetup.route) { with(BandSetupDestination(navController)) { Content(it) } }
        // The argument name must match the placeholder in the route pattern to be read from the
        // back stack entry.
        composable(Screen.PdfViewer.route, arguments = listOf(navArgument("songId") { type = NavType.StringType })) { with(PdfViewerDestination(navController)) { Content(it) } }
        composable(Screen.ChordProViewer.route, arguments = listOf(navArgument("songId") { type = NavType.StringType })) { with(ChordProViewerDestination(navController)) { Content(it) } }
        composable(Screen.SetlistEditor.route, arguments = listOf(navArgument("setlistId") { type = NavType.StringType })) { with(SetlistEditorDestination(navController)) { Content(it) } }
        composable(Screen.PulsePerformance.route, arguments = listOf(navArgument("setlistId") { type = NavType.StringType })) { PulsePerformanceDestination(navController)(this, it) }
        composable(Screen.Performance.route, arguments = listOf(navArgument("setlistId") { type = NavType.StringType })) { PerformanceDestination(navController)(this, it) }
        composable(Screen.GfrViewer.route, arguments = listOf(navArgument("songId") { type = NavType.StringType })) { GfrViewerDestination(navController)(this, it) }
        composable(Screen.Studio.route, arguments = listOf(navArgument("songId") { type = NavType.StringType })) { StudioDestination(navController)(this, it) }
        // Receives the same importViewModel as Library, which lets this screen show that import
        // state.
        composable(Screen.ImportReport.route) { ImportReportComposable(importViewModel, navController)(this, it) }
    }
}
