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
    // A null entry or one still animating in is below RESUMED, so repeated taps during a
    // transition are dropped instead of stacking duplicate destinations.
    if (currentBackStackEntry?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) {
        navigate(route)
    }
}

@Composable
fun NorveTraNavGraph(navController: NavHostController, modifier: Modifier = Modifier) {
    // One instance is shared by Library and ImportReport so the report reads the import state
    // Library produced. It lives only as long as this composable's composition.
    val importViewModel = remember { ImportViewModel() }
    // Throws ClassCastException if the application is not a NorveTraApplication.
    val app = LocalContext.current.applicationContext as NorveTraApplication
    // Computed once, so a later change of authMethod does not move the start destination. A new
    // AuthMethod value must be handled in this when.
    val startDestination = remember {
        when (app.authManager.authMethod) {
            AuthMethod.SESSION, AuthMethod.API_KEY -> Screen.Library.route
            AuthMethod.NONE -> Screen.Login.route
        }
    }

    NavHost(navController = navController, startDestination = startDestination, modifier = modifier) {
        composable(Screen.Login.route) {
            // Inclusive popUpTo removes Login from the back stack, so Back cannot return to it
            // after either exit.
            LoginScreen(
                onLoginSuccess = { navController.navigate(Screen.BandSelector.route) { popUpTo(Screen.Login.route) { inclusive = true } } },
                onAnonymous = { navController.navigate(Screen.Library.route) { popUpTo(Screen.Login.route) { inclusive = true } } },
            )
        }
        composable(Screen.BandSelector.route) { BandSelectorContent(navController) }
        composable(Screen.BandOnboarding.route) { BandOnboardingContent(navController) }
        composable(Screen.Library.route) { LibraryContent(navController, importViewModel) }
        composable(Screen.SetlistList.route) { SetlistListContent(navController) }
        composable(Screen.Settings.route) { SettingsContent(navController) }
        composable(Screen.PedalSettings.route) { PedalSettingsContent(navController) }
        composable(Screen.SyncSettings.route) { SyncSettingsContent(navController) }
        composable(Screen.RoleSettings.route) { RoleSettingsContent(navController) }
        composable(Screen.ServerSync.route) { ServerSyncContent(navController) }
        composable(Screen.Feedback.route) { FeedbackContent(navController) }
        composable(Screen.BandSetup.route) { BandSetupContent(navController) }
        // The argument name must match the placeholder in the route string.
        composable(Screen.PdfViewer.route, arguments = listOf(navArgument("songId") { type = NavType.StringType })) { PdfViewerContent(navController) }
        composable(Screen.ChordProViewer.route, arguments = listOf(navArgument("songId") { type = NavType.StringType })) { ChordProViewerContent(navController) }
        composable(Screen.SetlistEditor.route, arguments = listOf(navArgument("setlistId") { type = NavType.StringType })) { SetlistEditorContent(navController) }
        composable(Screen.PulsePerformance.route, arguments = listOf(navArgument("setlistId") { type = NavType.StringType })) { PulsePerformanceContent(navController) }
        composable(Screen.Performance.route, arguments = listOf(navArgument("setlistId") { type = NavType.StringType })) { PerformanceContent(navController) }
        composable(Screen.GfrViewer.route, arguments = listOf(navArgument("songId") { type = NavType.StringType })) { GfrViewerContent(navController) }
        composable(Screen.Studio.route, arguments = listOf(navArgument("songId") { type = NavType.StringType })) { StudioContent(navController) }
        composable(Screen.ImportReport.route) { ImportReportContent(importViewModel, navController) }
    }
}
