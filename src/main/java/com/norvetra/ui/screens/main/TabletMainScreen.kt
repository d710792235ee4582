package com.norvetra.ui.screens.main

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.layout.AnimatedPane
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffold
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffoldRole
import androidx.compose.material3.adaptive.navigation.rememberListDetailPaneScaffoldNavigator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.rememberNavController
import com.norvetra.R
import com.norvetra.data.format.GfrSection
import com.norvetra.data.model.FileType
import com.norvetra.data.model.Song
import com.norvetra.ui.navigation.NorveTraNavGraph
import com.norvetra.ui.navigation.Screen
import com.norvetra.ui.screens.library.LibraryScreen
import com.norvetra.ui.screens.performance.SectionNavigatorPanel
import com.norvetra.ui.screens.viewer.ChordProViewerScreen
import com.norvetra.ui.screens.viewer.GfrViewerScreen
import com.norvetra.ui.screens.viewer.GfrViewerState
import com.norvetra.ui.screens.viewer.GfrViewerViewModel
import com.norvetra.ui.screens.viewer.PdfViewerScreen
import kotlinx.coroutines.launch

/**
 * Root screen for the tablet layout.
 *
 * Uses [ListDetailPaneScaffold] driven by a list/detail navigator: the list pane shows the
 * active tab, and selecting a song navigates to the detail pane.
 *
 * Tab navigation is handled through a [NavigationRail] pinned to the left edge.
 * Each rail tab maps to a tab in [TabletTab].
 */
@Composable
fun TabletMainScreen() {
    // Content keys are song ids. Entries exist only for the detail pane, since the list pane is
    // never navigated to with a key.
    val navigator = rememberListDetailPaneScaffoldNavigator<String>()
    val coroutineScope = rememberCoroutineScope()

    // Currently selected song (set when user taps a library item)
    var selectedSong by remember { mutableStateOf<Song?>(null) }

    // Section state lifted from GfrViewerScreen so SectionNavigatorPanel can render in the detail pane
    var gfrSections by remember { mutableStateOf<List<GfrSection>>(emptyList()) }
    // Index into gfrSections. It is reset to 0 everywhere the list is cleared or replaced by
    // another, so it never points past a stale list's end.
    var currentSectionIndex by remember { mutableStateOf(0) }

    // Which tab is active in the rail
    var currentTab by remember { mutableStateOf(TabletTab.LIBRARY) }

    // Nav controller for setlist / settings navigation within the list pane
    val tabNavController = rememberNavController()

    // The rail takes its own width, and the scaffold gets the remaining space through its weight.
    Row(modifier = Modifier.fillMaxSize()) {
        // ── Navigation Rail ──────────────────────────────────────────────────
        TabletNavigationRail(
            currentTab = currentTab,
            onTabSelected = { tab ->
                currentTab = tab
                // Clear detail pane when switching tabs
                selectedSong = null
                gfrSections = emptyList()
                currentSectionIndex = 0
            },
        )

        // ── Adaptive List/Detail area ────────────────────────────────────────
        ListDetailPaneScaffold(
            directive = navigator.scaffoldDirective,
            value = navigator.scaffoldValue,
            listPane = {
                AnimatedPane {
                    when (currentTab) {
                        // Sections are cleared and the index reset before navigating. Otherwise
                        // the previous song's sections would show beside the new song until its
                        // viewer reports Ready.
                        TabletTab.LIBRARY -> LibraryScreen(
                            onSongClick = { song ->
                                selectedSong = song
                                gfrSections = emptyList()
                                currentSectionIndex = 0
                                coroutineScope.launch {
                                    // Runs in the composition-scoped coroutine scope, which is
                                    // cancelled if TabletMainScreen leaves composition. The song
                                    // id becomes the detail content key.
                                    navigator.navigateTo(
                                        pane = ListDetailPaneScaffoldRole.Detail,
                                        contentKey = song.id,
                                    )
                                }
                            },
                            onImportFiles = { _, _ -> /* no-op */ },
                            onSongEdit = { songId ->
                                coroutineScope.launch {
                                    navigator.navigateTo(
                                        pane = ListDetailPaneScaffoldRole.Detail,
                                        contentKey = songId,
                                    )
                                }
                            },
                        )
                        // Setlists and Settings use the nav graph
                        TabletTab.SETLISTS -> NorveTraNavGraph(
                            navController = tabNavController,
                            modifier = Modifier.fillMaxSize(),
                        )
                        // Setlists and Settings render the same graph with the same remembered
                        // controller, which keeps each tab's back stack while another tab shows.
                        TabletTab.SETTINGS -> NorveTraNavGraph(
                            navController = tabNavController,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    // The graph starts at the library: each tab opens its own screen, as the
                    // phone's bottom bar does.
                    val tabRoute = when (currentTab) {
                        TabletTab.LIBRARY -> null
                        TabletTab.SETLISTS -> Screen.SetlistList.route
                        TabletTab.SETTINGS -> Screen.Settings.route
                    }
                    LaunchedEffect(tabRoute) {
                        if (tabRoute != null) tabNavController.navigate(tabRoute) {
                            popUpTo(tabNavController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                }
            },
            detailPane = {
                AnimatedPane {
                    val contentKey = navigator.currentDestination?.contentKey
                    // The viewer needs both a navigator destination and a selected song. The edit
                    // callback only moves the navigator, so on its own it shows the empty state
                    // unless a song was already selected.
                    if (contentKey != null && selectedSong != null) {
                        // Detail pane: section navigator (GFR only) + viewer
                        val song = selectedSong!!
                        Row(modifier = Modifier.fillMaxSize()) {
                            // GFR section navigator in the detail pane
                            if (song.fileType == FileType.GFR && gfrSections.isNotEmpty()) {
                                // Shown only for GFR songs that have at least one section. Jumping
                                // updates the lifted index that this panel reads.
                                SectionNavigatorPanel(
                                    sections = gfrSections,
                                    currentSectionIndex = currentSectionIndex,
                                    onSectionJump = { currentSectionIndex = it },
                                )
                            }
                            // Viewer content
                            TabletSongViewer(
                                song = song,
                                onSectionsLoaded = {
                                    if (it != gfrSections) currentSectionIndex = 0
                                    gfrSections = it
                                },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    } else {
                        // Empty state when no song is selected
                        TabletDetailEmptyState()
                    }
                }
            },
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Placeholder shown in the detail pane before the user selects a song.
 */
@Composable
private fun TabletDetailEmptyState() {
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.tablet_select_song_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Chooses the correct viewer based on [Song.fileType].
 * The onBack callbacks for viewers in the tablet context are no-ops.
 *
 * [onSectionsLoaded] is called whenever the GFR viewer state becomes ready, passing the
 * selected track's sections so [TabletMainScreen] can hand them to [SectionNavigatorPanel].
 */
@Composable
private fun TabletSongViewer(
    song: Song,
    onSectionsLoaded: (List<GfrSection>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier carries the Row weight, so it must be applied here and not dropped.
    androidx.compose.foundation.layout.Box(modifier = modifier) {
        when (song.fileType) {
            FileType.GFR -> {
                // Keying by song id gives each song its own GfrViewerViewModel, so opening another
                // song never shows the previous song's state. Each keyed instance stays in the
                // owner's store until that owner is cleared.
                val gfrViewModel: GfrViewerViewModel = viewModel(
                    key = "tablet_gfr_${song.id}",
                    factory = GfrViewerViewModel.Factory,
                )
                val viewerState by gfrViewModel.state.collectAsState()

                // Keyed on the whole state, so this reruns on every new emission. Only Ready
                // states report sections; other states leave the current list as it is.
                LaunchedEffect(viewerState) {
                    if (viewerState is GfrViewerState.Ready) {
                        // The explicit cast is needed because a delegated property cannot be
                        // smart-cast. A Ready state with no selected track reports an empty list,
                        // which hides the section panel.
                        onSectionsLoaded((viewerState as GfrViewerState.Ready).selectedTrack?.sections ?: emptyList())
                    }
                }

                // The viewer shares the ViewModel that feeds onSectionsLoaded, so the panel and
                // the viewer see the same state.
                GfrViewerScreen(
                    songId = song.id,
                    onBack = { /* no-op: detail pane stays open */ },
                    viewModel = gfrViewModel,
                )
            }
            FileType.CHORDPRO -> {
                ChordProViewerScreen(
                    songId = song.id,
                    onNavigateBack = { /* no-op */ },
                )
            }
            FileType.PDF -> {
                PdfViewerScreen(
                    songId = song.id,
                    onNavigateBack = { /* no-op */ },
                )
            }
        }
    }
}

// ── Navigation Rail ────────────────────────────────────────────────────────

@Composable
private fun TabletNavigationRail(
    currentTab: TabletTab,
    onTabSelected: (TabletTab) -> Unit,
) {
    // Item order here sets the on-screen order of the tabs from top to bottom.
    NavigationRail(
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        NavigationRailItem(
            selected = currentTab == TabletTab.LIBRARY,
            onClick = { onTabSelected(TabletTab.LIBRARY) },
            icon = {
                Icon(
                    imageVector = Icons.Default.LibraryMusic,
                    contentDescription = stringResource(R.string.screen_library),
                )
            },
            label = { Text(stringResource(R.string.screen_library)) },
        )
        NavigationRailItem(
            selected = currentTab == TabletTab.SETLISTS,
            onClick = { onTabSelected(TabletTab.SETLISTS) },
            icon = {
                Icon(
                    imageVector = Icons.Default.QueueMusic,
                    contentDescription = stringResource(R.string.screen_setlists),
                )
            },
            label = { Text(stringResource(R.string.screen_setlists)) },
        )
        NavigationRailItem(
            selected = currentTab == TabletTab.SETTINGS,
            onClick = { onTabSelected(TabletTab.SETTINGS) },
            icon = {
                Icon(
                    imageVector = Icons.Default.Settings,
                    contentDescription = stringResource(R.string.screen_settings),
                )
            },
            label = { Text(stringResource(R.string.screen_settings)) },
        )
    }
}
