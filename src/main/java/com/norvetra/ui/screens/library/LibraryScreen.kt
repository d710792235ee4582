/*
 * Lays out the song library from the view model's flows: a search field feeds
 * onSearchQueryChanged, a horizontally scrolling row holds LibraryFilterChips, and the list is
 * drawn flat, grouped by artist, or grouped by setlist with a last group for songs in no setlist.
 * Every mode draws its rows through the one songRow lambda, which wires the swipe actions and the
 * tap to onSongClick. Dialogs for editing, deleting, creating a song and resolving sync conflicts
 * are driven by remembered state and drawn after the Scaffold. Picked files are split by extension
 * between the view model's own import and onImportFiles, and userMessage is shown as a snackbar
 * and then cleared.
 */
package com.norvetra.ui.screens.library

import android.content.ContentResolver
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvetra.R
import com.norvetra.data.model.Song
import com.norvetra.ui.components.SwipeToRevealItem
import com.norvetra.ui.sync.ConflictResolutionDialog
import com.norvetra.ui.sync.SyncStatusBadge
import com.norvetra.ui.theme.LibraryViewMode
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The library home: search, the three view modes, rows that swipe to edit or delete, the FAB's
 * import and new song, and the sync conflict dialog.
 */
@Composable
fun LibraryScreen(
    onSongClick: (Song) -> Unit,
    onImportFiles: (List<Uri>, ContentResolver) -> Unit,
    onSongEdit: (String) -> Unit,
    viewModel: LibraryViewModel = viewModel(factory = LibraryViewModel.Factory),
) {
    val resolver = LocalContext.current.contentResolver
    val songs by viewModel.songs.collectAsState()
    val viewMode = viewModel.viewMode.collectAsState()
    val searchQuery = viewModel.searchQuery.collectAsState()
    val songsBySetlist by viewModel.songsBySetlist.collectAsState()
    val conflictSongs by viewModel.conflictSongs.collectAsState()
    val userMessage by viewModel.userMessage.collectAsState()
    // Expansion state for the groups in both grouped modes, keyed by artist name, setlist name or
    // "__other_songs__"; a missing key counts as collapsed, so every group starts closed.
    val expandedGroups = remember { mutableStateMapOf<String, Boolean>() }
    val songToEdit = remember { mutableStateOf<Song?>(null) }
    // Holds the song to delete together with the number of setlists it is in; the delete dialog is
    // shown whenever this is non-null.
    val songToDelete = remember { mutableStateOf<Pair<Song, Int>?>(null) }
    // Ids of conflicts answered or dismissed on this screen, so the dialog moves on to the next
    // one; it is remembered, not saved, so it empties when the screen leaves composition.
    val dismissedConflicts = remember { mutableStateListOf<String>() }
    val showFabMenu = remember { mutableStateOf(false) }
    val showNewSongDialog = remember { mutableStateOf(false) }
    val newSongTitle = remember { mutableStateOf("") }
    val pendingNavigationSongId = remember { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val editSong = remember { SongToEditSetter(songToEdit) }
    val countSetlists = remember(viewModel) { CountSetlistsAction(viewModel) }
    val deleteSong = remember(viewModel) { DeleteSongAction(viewModel) }

    // PDF and plain text files become songs as they are; the rest go through the import report.
    val filePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val (plain, tabs) = uris.partition {
            // A URI counts as plain when the first value from extractMetadata, read as a file
            // name, ends in .pdf or .txt in any case: "Intro.PDF" gives "pdf" and goes to
            // importSong, while a name with no dot gives an empty extension and goes to
            // onImportFiles.
            ImportHelper.extractMetadata(it, resolver).first.substringAfterLast('.', "").lowercase() in setOf("pdf", "txt")
        }
        plain.forEach { viewModel.importSong(it, resolver) }
        // onImportFiles is skipped when every pick was plain or the picker returned nothing.
        if (tabs.isNotEmpty()) onImportFiles(tabs, resolver)
    }

    // Keyed on the message: showSnackbar suspends until the snackbar is gone, and only then is the
    // message cleared; a new message before that cancels this run and starts one for the new text.
    LaunchedEffect(userMessage) {
        userMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearUserMessage()
        }
    }
    // A new song opens in the Studio once createSongAndNavigate has stored its id.
    LaunchedEffect(pendingNavigationSongId.value) {
        pendingNavigationSongId.value?.let {
            onSongEdit(it)
            // Cleared after navigating, so the effect restarts with null and does nothing until
            // the next id arrives.
            pendingNavigationSongId.value = null
        }
    }

    // Shared by all three view modes; it passes the list item's key on to SwipeToRevealItem.
    // Delete first counts the song's setlists inside a coroutine, and the dialog opens only once
    // that count is set together with the song.
    val songRow: @Composable (String, Song) -> Unit = { key, song ->
        SwipeToRevealItem(
            onEdit = { editSong(song) },
            onDelete = { scope.launch { songToDelete.value = song to countSetlists(song.id) } },
            key = key,
        ) {
            ListItem(
                headlineContent = { Text(song.title) },
                supportingContent = song.artist?.takeIf { it.isNotBlank() }?.let { { Text(it) } },
                trailingContent = { SyncStatusBadge(song.syncStatus) },
                modifier = Modifier.clickable(onClick = SongClickAction(onSongClick, song)),
            )
        }
    }
    // Read here because stringResource needs a composable scope and the LazyColumn builder below
    // is not one; null and blank artists are grouped under this text.
    val unknownArtist = stringResource(R.string.library_unknown_artist)

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            Box {
                FloatingActionButton(onClick = { showFabMenu.value = true }) {
                    Icon(Icons.Default.Add, contentDescription = stringResource(R.string.cd_add_song))
                }
                DropdownMenu(expanded = showFabMenu.value, onDismissRequest = { showFabMenu.value = false }) {
                    LibraryFabMenuItems(filePickerLauncher, showFabMenu, newSongTitle, showNewSongDialog)
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = viewModel::onSearchQueryChanged,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text(stringResource(R.string.library_search_placeholder)) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = stringResource(R.string.cd_search)) },
                trailingIcon = { SearchClearButton(viewModel, searchQuery) },
                singleLine = true,
            )
            Box(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                LibraryFilterChips(viewModel, viewMode)
            }
            when {
                // An empty list with a blank query means the library has no songs; with a query
                // such as "xyz" it means the search found nothing.
                songs.isEmpty() && searchQuery.value.isBlank() ->
                    EmptyState(R.string.library_empty_title, R.string.library_empty_hint)
                songs.isEmpty() -> EmptyState(R.string.library_no_results, R.string.library_no_results_hint)
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 88.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    when (viewMode.value) {
                        LibraryViewMode.ALL_SONGS -> songRows("all", songs, songRow)
                        // Groups are sorted ignoring case, so "abba" comes before "Beatles"; each
                        // header is followed by its rows only while its group is expanded.
                        LibraryViewMode.BY_ARTIST -> songs
                            .groupBy { it.artist?.takeIf(String::isNotBlank) ?: unknownArtist }
                            .toSortedMap(String.CASE_INSENSITIVE_ORDER)
                            .forEach { (artist, artistSongs) ->
                                val expanded = expandedGroups[artist] == true
                                // Header keys carry the artist, and row keys add the song id after
                                // it, so the two never clash.
                                item(key = "artist/$artist") {
                                    with(ArtistHeaderItem(artist, expanded, expandedGroups, artistSongs)) { invoke() }
                                }
                                if (expanded) songRows("artist/$artist", artistSongs, songRow)
                            }
                        LibraryViewMode.BY_FOLDER -> {
                            // Setlists show only the songs the search finds; songs in no setlist
                            // form the "other songs" group.
                            val active = songs.associateBy { it.id }
                            // Setlist items are keyed by position, while their expansion is looked
                            // up by name.
                            songsBySetlist.forEachIndexed { index, (name, setlistSongs) ->
                                val shown = setlistSongs.mapNotNull { active[it.id] }
                                val expanded = expandedGroups[name] == true
                                item(key = "setlist/$index") {
                                    SetlistHeaderItem(name, expanded, expandedGroups, shown)(this)
                                }
                                if (expanded) songRows("setlist/$index", shown, songRow)
                            }
                            // Built from every setlist entry, not only the filtered ones, so a
                            // song in at least one setlist never appears in the other-songs group.
                            val inSetlists = songsBySetlist.flatMap { (_, list) -> list.map { it.id } }.toSet()
                            val looseSongs = songs.filter { it.id !in inSetlists }
                            // The loose group's expansion lives under this fixed key in the same
                            // map as the setlist names.
                            val expanded = expandedGroups["__other_songs__"] == true
                            item(key = "other") { LooseSongsHeaderItem(expanded, expandedGroups, looseSongs)(this) }
                            if (expanded) songRows("other", looseSongs, songRow)
                        }
                    }
                }
            }
        }
    }

    // The dialogs below sit outside the Scaffold and show whenever their state is set.
    songToEdit.value?.let { song ->
        SongEditDialog(song, onDismiss = { songToEdit.value = null }, onConfirm = viewModel::updateSong)
    }
    songToDelete.value?.let { (song, setlistCount) ->
        AlertDialog(
            onDismissRequest = { songToDelete.value = null },
            title = { Text(stringResource(R.string.dialog_delete_song_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.dialog_delete_song_text))
                    // The setlist warning is added only for a count above 0, so a song in no
                    // setlist gets just the plain text.
                    if (setlistCount > 0) Text(stringResource(R.string.dialog_delete_song_in_setlists, setlistCount))
                }
            },
            confirmButton = {
                TextButton(onClick = { deleteSong(song.id); songToDelete.value = null }) {
                    Text(stringResource(R.string.delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { songToDelete.value = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
    if (showNewSongDialog.value) {
        AlertDialog(
            onDismissRequest = { showNewSongDialog.value = false },
            title = { Text(stringResource(R.string.dialog_new_song_title)) },
            text = {
                OutlinedTextField(
                    value = newSongTitle.value,
                    onValueChange = { newSongTitle.value = it },
                    label = { Text(stringResource(R.string.label_title)) },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showNewSongDialog.value = false
                    scope.launch { createSongAndNavigate(viewModel, newSongTitle, pendingNavigationSongId) }
                }) { Text(stringResource(R.string.create)) }
            },
            dismissButton = {
                TextButton(onClick = { showNewSongDialog.value = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
    // Only the first conflict not yet handled here is shown; each of the three buttons adds its id
    // to dismissedConflicts, so the next one follows, and plain dismissal skips a song without
    // resolving it.
    conflictSongs.firstOrNull { it.id !in dismissedConflicts }?.let { song ->
        val server = song.syncConflictData?.let { JSONObject(it) }
        ConflictResolutionDialog(
            songTitle = song.title,
            localLastModified = song.syncLastModified,
            serverTitle = server?.optString("serverTitle", song.title) ?: song.title,
            serverLastModified = server?.optLong("serverLastModified") ?: 0L,
            onKeepLocal = { dismissedConflicts += song.id; viewModel.resolveConflict(song.id, keepLocal = true) },
            onUseServer = { dismissedConflicts += song.id; viewModel.resolveConflict(song.id, keepLocal = false) },
            onDismiss = { dismissedConflicts += song.id },
        )
    }
}

/** One swipeable row per song; keys carry the group, since a song can stand in several setlists. */
private fun LazyListScope.songRows(group: String, songs: List<Song>, row: @Composable (String, Song) -> Unit) {
    // With group "setlist/2" and song id "s7" the key is "setlist/2/s7", so the same song listed
    // in two groups gets two distinct keys.
    items(songs, key = { "$group/${it.id}" }) { song -> row("$group/${song.id}", song) }
}

/**
 * Centred title and hint, both string resource ids, used for the empty library and for a search
 * with no results.
 */
@Composable
internal fun EmptyState(title: Int, hint: Int) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(hint), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
