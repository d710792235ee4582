package com.norvetra.ui.screens.setlist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvetra.R
import com.norvetra.data.model.Song
import com.norvetra.ui.screens.library.EmptyState
import com.norvetra.ui.screens.settings.BackNavigationIcon

/**
 * One setlist: rename, its songs in order (move, remove, a BPM override each, open in the viewer),
 * songs added from the library, and the starts of Performance and Pulse.
 */
@Composable
fun SetlistEditorScreen(
    setlistId: String,
    onOpenSong: (Song) -> Unit,
    onPerformance: (String) -> Unit,
    onPulsePerformance: (String) -> Unit,
    onNavigateBack: () -> Unit,
    viewModel: SetlistEditorViewModel = viewModel(factory = SetlistEditorViewModel.Factory(setlistId)),
) {
    val setlist by viewModel.setlistWithSongs.collectAsState()
    val availableSongs by viewModel.availableSongs.collectAsState()
    val showAddDialog by viewModel.showAddDialog.collectAsState()
    var showRenameDialog by remember { mutableStateOf(false) }
    var songForBpm by remember { mutableStateOf<Song?>(null) }
    val songs = setlist?.songs.orEmpty()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(setlist?.name.orEmpty()) },
                navigationIcon = { BackNavigationIcon(onNavigateBack) },
                actions = {
                    IconButton(onClick = { showRenameDialog = true }) {
                        Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.cd_rename))
                    }
                    IconButton(onClick = { onPulsePerformance(setlistId) }) {
                        Icon(Icons.Default.GraphicEq, contentDescription = stringResource(R.string.cd_pulse_performance))
                    }
                    IconButton(onClick = { onPerformance(setlistId) }) {
                        Icon(Icons.Default.PlayArrow, contentDescription = stringResource(R.string.cd_start_performance))
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = viewModel::showAddDialog) {
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.setlist_add_songs))
            }
        },
    ) { padding ->
        if (setlist != null && songs.isEmpty()) {
            Box(Modifier.padding(padding)) { EmptyState(R.string.setlist_editor_empty_title, R.string.setlist_editor_empty_hint) }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(bottom = 88.dp)) {
                itemsIndexed(songs, key = { _, song -> song.id }) { index, song ->
                    val bpm = setlist?.bpmOverrides?.get(song.id) ?: song.bpmTempo
                    ListItem(
                        headlineContent = { Text(song.title) },
                        supportingContent = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                song.artist?.takeIf { it.isNotBlank() }?.let { Text(it) }
                                TextButton(onClick = { songForBpm = song }) {
                                    Text(bpm?.let { stringResource(R.string.section_bpm_label, it.toString()) } ?: stringResource(R.string.setlist_no_bpm))
                                }
                            }
                        },
                        trailingContent = {
                            Row {
                                IconButton(onClick = { viewModel.moveSong(index, index - 1) }, enabled = index > 0) {
                                    Icon(Icons.Default.ArrowUpward, contentDescription = stringResource(R.string.cd_up))
                                }
                                IconButton(onClick = { viewModel.moveSong(index, index + 1) }, enabled = index < songs.lastIndex) {
                                    Icon(Icons.Default.ArrowDownward, contentDescription = stringResource(R.string.cd_down))
                                }
                                IconButton(onClick = { viewModel.removeSongFromSetlist(song.id) }) {
                                    Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.cd_delete))
                                }
                            }
                        },
                        modifier = Modifier.clickable { onOpenSong(song) },
                    )
                }
            }
        }
    }

    if (showRenameDialog) {
        var name by remember { mutableStateOf(setlist?.name.orEmpty()) }
        AlertDialog(
            onDismissRequest = { showRenameDialog = false },
            title = { Text(stringResource(R.string.dialog_rename_setlist_title)) },
            text = { OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.label_name)) }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { viewModel.updateSetlistName(name.trim()); showRenameDialog = false }, enabled = name.isNotBlank()) {
                    Text(stringResource(R.string.save))
                }
            },
            dismissButton = { TextButton(onClick = { showRenameDialog = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    songForBpm?.let { song ->
        BpmOverrideDialog(
            current = setlist?.bpmOverrides?.get(song.id),
            onSave = { viewModel.updateBpmOverride(song.id, it); songForBpm = null },
            onDismiss = { songForBpm = null },
        )
    }
    if (showAddDialog) {
        val inSetlist = songs.map { it.id }.toSet()
        AlertDialog(
            onDismissRequest = viewModel::dismissAddDialog,
            title = { Text(stringResource(R.string.setlist_add_songs)) },
            text = {
                LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    items(availableSongs, key = { it.id }) { song ->
                        val added = song.id in inSetlist
                        ListItem(
                            headlineContent = { Text(song.title) },
                            supportingContent = song.artist?.takeIf { it.isNotBlank() }?.let { { Text(it) } },
                            trailingContent = if (added) {
                                { Text(stringResource(R.string.setlist_in_setlist), color = MaterialTheme.colorScheme.primary) }
                            } else null,
                            modifier = Modifier.clickable(enabled = !added) { viewModel.addSongToSetlist(song.id) },
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = viewModel::dismissAddDialog) { Text(stringResource(R.string.ok)) } },
        )
    }
}

/** An empty field clears the override; anything else must be a whole BPM from 20 to 300. */
@Composable
private fun BpmOverrideDialog(current: Int?, onSave: (Int?) -> Unit, onDismiss: () -> Unit) {
    var text by remember { mutableStateOf(current?.toString().orEmpty()) }
    var showError by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.dialog_set_bpm_title)) },
        text = {
            OutlinedTextField(
                text,
                { text = it; showError = false },
                label = { Text(stringResource(R.string.label_tempo_bpm)) },
                isError = showError,
                supportingText = if (showError) { { Text(stringResource(R.string.error_bpm_range)) } } else null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = {
                val bpm = text.trim().toIntOrNull()
                when {
                    text.isBlank() -> onSave(null)
                    bpm != null && bpm in 20..300 -> onSave(bpm)
                    else -> showError = true
                }
            }) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
