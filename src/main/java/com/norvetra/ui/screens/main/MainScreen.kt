/*
 * Hosts the app's top-level navigation shell: a Scaffold whose content is the nav graph and whose
 * bottom bar shows only on the three top-level routes. It observes the last saved performance
 * checkpoint, and an effect keyed on that checkpoint and the current destination looks up the
 * checkpoint's setlist, then either offers a resume dialog or clears a checkpoint whose setlist is
 * gone. Resume navigates to the performance route for the checkpoint's setlist id, while Discard
 * or dismissal clears the checkpoint. One nav controller and its observed back-stack entry drive
 * the dialog, bar visibility, tab highlighting and the nav graph.
 */
package com.norvetra.ui.screens.main

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.norvetra.NorveTraApplication
import com.norvetra.R
import com.norvetra.ui.navigation.NorveTraNavGraph
import com.norvetra.ui.navigation.Screen
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/**
 * The order of this list is the order of the tabs in the bottom bar; each entry's string key is
 * turned into a label resource inside MainScreen.
 */
private val bottomNavItems = listOf(
    BottomNavItem(Screen.Library, "library", Icons.Default.LibraryMusic),
    BottomNavItem(Screen.SetlistList, "setlists", Icons.AutoMirrored.Filled.QueueMusic),
    BottomNavItem(Screen.Settings, "settings", Icons.Default.Settings)
)

@Composable
fun MainScreen() {
    val navController = rememberNavController()
    // Observing the back-stack entry as state recomposes this screen after each navigation, which
    // keeps currentDestination, showBottomBar and tab selection current.
    val currentBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = currentBackStackEntry?.destination
    val context = LocalContext.current
    /**
     * Requires the manifest's application class to be NorveTraApplication, or this cast throws
     * ClassCastException.
     */
    val app = context.applicationContext as NorveTraApplication
    // Both repositories come from the application object, so they outlive this composable and its
    // recompositions.
    val performanceStateRepo = app.performanceStateRepository
    val setlistRepo = app.setlistRepository

    // Check for checkpoint on startup and when returning to main screen
    val checkpointState by performanceStateRepo.lastPerformanceState.collectAsState(initial = null)
    // Holds the name from the last successful setlist lookup and is never reset to null, which is
    // why the dialog condition also checks showResumeDialog and checkpointState.
    var validatedSetlistName by remember { mutableStateOf<String?>(null) }
    var showResumeDialog by remember { mutableStateOf(false) }

    // Validate checkpoint when it changes or when we navigate back to main screens
    LaunchedEffect(checkpointState, currentDestination) {
        // Example: on a route starting with "performance" the check is skipped and the dialog
        // hidden. If the destination or its route is null, the startsWith result is null, which is
        // not true, so the check runs.
        if (checkpointState != null && currentDestination?.route?.startsWith("performance") != true) {
            // Validate that the setlist still exists
            val setlist = setlistRepo.getSetlistWithSongs(checkpointState!!.setlistId).firstOrNull()
            // firstOrNull takes a single emission, so this is a one-time lookup rather than an
            // ongoing subscription; an empty flow and a null setlist are both handled as deleted.
            if (setlist != null) {
                validatedSetlistName = setlist.name
                showResumeDialog = true
            } else {
                // Setlist was deleted, clear the checkpoint
                performanceStateRepo.clearCheckpoint()
                showResumeDialog = false
            }
        } else {
            showResumeDialog = false
        }
    }

    // Outlives the dialog, so hiding it doesn't cancel the checkpoint's clearing.
    val coroutineScope = rememberCoroutineScope()

    // All three must hold; the non-null assertions inside the dialog rely on this check.
    if (showResumeDialog && checkpointState != null && validatedSetlistName != null) {
        // Resume only navigates and leaves the checkpoint stored; the resulting destination change
        // re-runs the effect above.
        AlertDialog(
            onDismissRequest = {
                coroutineScope.launch {
                    // Back press or tapping outside clears the checkpoint just as Discard does, so
                    // a dismissal cannot be told apart from a discard.
                    performanceStateRepo.clearCheckpoint()
                }
                showResumeDialog = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        navController.navigate(
                            Screen.Performance.createRoute(checkpointState!!.setlistId)
                        )
                        showResumeDialog = false
                    }
                ) {
                    Text(stringResource(R.string.resume))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        coroutineScope.launch {
                            performanceStateRepo.clearCheckpoint()
                        }
                        showResumeDialog = false
                    }
                ) {
                    Text(stringResource(R.string.discard))
                }
            },
            title = { Text(stringResource(R.string.performance_interrupted_title)) },
            text = {
                Text(
                    stringResource(R.string.performance_interrupted_text, validatedSetlistName!!)
                )
            }
        )
    }

    // The route must match a list entry exactly, so any other route hides the bar. Example: a null
    // destination gives null, which is not in the list, so the bar is hidden.
    val showBottomBar = currentDestination?.route in listOf(
        Screen.Library.route, Screen.SetlistList.route, Screen.Settings.route
    )

    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface
                ) {
                    bottomNavItems.forEach { item ->
                        val isSelected = currentDestination?.hierarchy?.any {
                            it.route == item.screen.route
                        } == true
                        // Map the item's label key to its string resource
                        val labelRes = when (item.labelKey) {
                            "library" -> R.string.screen_library
                            "setlists" -> R.string.screen_setlists
                            "settings" -> R.string.screen_settings
                            else -> R.string.screen_library
                        }
                        NavigationBarItem(
                            icon = { Icon(item.icon, contentDescription = item.labelKey) },
                            label = { Text(stringResource(labelRes)) },
                            selected = isSelected,
                            onClick = {
                                navController.navigate(item.screen.route) {
                                    // Pops back to the graph's start destination so switching tabs
                                    // does not stack tab screens on top of each other.
                                    popUpTo(navController.graph.findStartDestination().id) {
                                        // Saves the popped tab's back stack so it can be brought
                                        // back later.
                                        saveState = true
                                    }
                                    // Prevents a second copy when the tapped tab is already on
                                    // top.
                                    launchSingleTop = true
                                    // Restores the back stack saved for this tab, so returning to
                                    // it shows where the user left off.
                                    restoreState = true
                                }
                            },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.primary,
                                selectedTextColor = MaterialTheme.colorScheme.primary,
                                unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                indicatorColor = MaterialTheme.colorScheme.primaryContainer
                            )
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        NorveTraNavGraph(
            navController = navController,
            modifier = Modifier.padding(innerPadding)
        )
    }
}
