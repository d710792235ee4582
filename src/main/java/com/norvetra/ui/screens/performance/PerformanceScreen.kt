/*
 * Runs a setlist performance from PerformanceViewModel's state: a top bar with the song picker and
 * toggles, a bottom bar with the speed slider, the next-song line and transport buttons, and the
 * current song drawn by PerformanceSongContent. Scroll and page moves reach the content as one
 * Flow of +1 and -1 steps merged from the view model's forward and backward signals. With USB
 * keyboard input on, arrow and space keys are passed to the pedal repository as pedal events. The
 * scroll offset flows back to the view model, and its reset signal scrolls to the top. GFR and
 * ChordPro songs scroll the screen's shared ScrollState, while PDFs keep their own page index.
 */
package com.norvetra.ui.screens.performance

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Gamepad
import androidx.compose.material.icons.filled.KeyboardDoubleArrowDown
import androidx.compose.material.icons.filled.KeyboardDoubleArrowUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvetra.NorveTraApplication
import com.norvetra.R
import com.norvetra.ble.model.PedalEvent
import com.norvetra.data.model.FileType
import com.norvetra.data.model.PerformanceSong
import com.norvetra.data.model.PerformanceState
import com.norvetra.ui.screens.viewer.ArtistTitle
import com.norvetra.ui.screens.viewer.ChordLine
import com.norvetra.ui.screens.viewer.PdfPageBar
import com.norvetra.ui.screens.viewer.rememberChordProSong
import com.norvetra.ui.screens.viewer.rememberPdfPage
import com.norvetra.ui.screens.viewer.rememberPdfRenderer
import com.norvetra.util.ChordTransposer
import com.norvetra.util.extractMarkers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/** Performs a setlist: the current song by its type, with transport, pedal, metronome and speed controls. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PerformanceScreen(setlistId: String, onBack: () -> Unit) {
    // The view model is built by a factory bound to this setlist's id.
    val viewModel: PerformanceViewModel = viewModel(factory = PerformanceViewModel.Factory(setlistId))
    val state by viewModel.state.collectAsState()
    val pixelsPerBeat by viewModel.pixelsPerBeat.collectAsState()
    val syncScrollPosition by viewModel.syncScrollPosition.collectAsState()
    val restoredScrollOffset by viewModel.restoredScrollOffset.collectAsState()
    // The application object supplies the role and pedal repositories used for the role notice and
    // for keyboard input.
    val app = LocalContext.current.applicationContext as NorveTraApplication
    val selectedRole by app.roleRepository.selectedRole.collectAsState(initial = null)
    val scrollState = rememberScrollState()
    var showSpeed by rememberSaveable { mutableStateOf(false) }
    var showSongs by remember { mutableStateOf(false) }
    // The close button and system back both leave through this lambda, so the view model's
    // checkpoint is cleared before onBack either way.
    val close = { viewModel.clearCheckpointForExit(); onBack() }
    BackHandler(onBack = close)
    // Signals count up; only the changes after this screen started are acted on.
    LaunchedEffect(viewModel) { viewModel.scrollResetSignal.drop(1).collect { scrollState.scrollTo(0) } }
    // Every change of scroll offset, from the user or from code, is reported to the view model.
    LaunchedEffect(scrollState) { snapshotFlow { scrollState.value }.collect(viewModel::updateScrollOffset) }
    // Remembered so the same Flow instance is passed down on each recomposition, since the
    // LaunchedEffects keyed on steps would restart with a new one. drop(1) again skips the held
    // values, and each later forward or backward change becomes a +1 or -1 step.
    val steps = remember(viewModel) {
        merge(viewModel.scrollForwardSignal.drop(1).map { 1 }, viewModel.scrollBackwardSignal.drop(1).map { -1 })
    }
    // A keyboard pedal's keys, as the pedal settings' key table maps them, join the pedal's events.
    val usbKeyboardEnabled by viewModel.usbKeyboardEnabled.collectAsState(initial = false)
    val keys = remember { FocusRequester() }
    // Focus is requested once, so key events reach the Scaffold's onKeyEvent without a touch
    // first.
    LaunchedEffect(keys) { keys.requestFocus() }
    // A local copy lets the null checks below smart-cast, which a delegated property doesn't
    // allow.
    val s = state
    Scaffold(
        modifier = Modifier.focusRequester(keys).focusable().onKeyEvent { key ->
            val event = when (key.key) {
                Key.DirectionRight -> PedalEvent.SingleTap
                Key.DirectionLeft -> PedalEvent.DoubleTap
                Key.Spacebar -> PedalEvent.LongPress
                else -> null
            }
            (usbKeyboardEnabled && event != null && key.type == KeyEventType.KeyDown).also { if (it) app.pedalRepository.onHidKeyEvent(event!!) }
        },
        topBar = {
            TopAppBar(
                title = { PerformanceTitle(s?.setlistName ?: "", s) },
                navigationIcon = {
                    IconButton(onClick = close) { Icon(Icons.Default.Close, stringResource(R.string.performance_close)) }
                },
                actions = {
                    if (s != null) SongActions(s, showSongs, { showSongs = it }, showSpeed, { showSpeed = !showSpeed }, viewModel)
                },
            )
        },
        bottomBar = {
            if (s != null) Column(Modifier.fillMaxWidth().padding(8.dp)) {
                // The speed slider shows only when toggled from the top bar; showSpeed is saved
                // across configuration changes, while the song menu's flag is not.
                if (showSpeed) ScrollSpeedControl(pixelsPerBeat, viewModel::updatePixelsPerBeat)
                s.nextSong?.let { Text("${stringResource(R.string.performance_next)}: ${it.song.title}", style = MaterialTheme.typography.bodySmall) }
                TransportControls(s, viewModel)
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val current = s?.currentSong
            // The role's part, when one is loaded, is shown in place of the song's own file.
            val part = s?.loadedPart
            // A spinner shows until state exists and has a current song.
            if (current == null) CircularProgressIndicator(Modifier.align(Alignment.Center))
            else Column {
                // A role is selected but no part is loaded for it, so the song's own file is shown
                // under a notice.
                if (selectedRole != null && part == null) {
                    Text(stringResource(R.string.performance_role_fallback), Modifier.padding(8.dp), style = MaterialTheme.typography.bodySmall)
                }
                PerformanceSongContent(
                    performanceSong = part?.filePath?.let { current.copy(song = current.song.copy(fileUri = it)) } ?: current,
                    isPlaying = s.isPlaying,
                    pixelsPerBeat = pixelsPerBeat,
                    scrollState = scrollState,
                    steps = steps,
                    syncScrollPosition = syncScrollPosition,
                    onScrollPositionChanged = viewModel::onScrollPositionChanged,
                    onScrollToBottom = viewModel::nextSong,
                    restoredScrollOffset = restoredScrollOffset,
                    pdfHint = stringResource(R.string.performance_pdf_no_autoscroll),
                )
            }
        }
    }
}

/** [title] over the current song's "n/m" and name. */
@Composable
internal fun PerformanceTitle(title: String, state: PerformanceState?) {
    Column {
        Text(title)
        // The second line appears only once a current song exists.
        state?.currentSong?.let { Text("${state.songProgress}  ${it.song.title}", style = MaterialTheme.typography.bodySmall) }
    }
}

/** Go to song, pedal control, metronome (with its beat while it runs) and the speed control's switch. */
@Composable
private fun SongActions(
    s: PerformanceState,
    showSongs: Boolean,
    onShowSongs: (Boolean) -> Unit,
    showSpeed: Boolean,
    onToggleSpeed: () -> Unit,
    viewModel: PerformanceViewModel,
) {
    IconButton(onClick = { onShowSongs(true) }) { Icon(Icons.AutoMirrored.Filled.QueueMusic, stringResource(R.string.cd_setlist)) }
    DropdownMenu(showSongs, onDismissRequest = { onShowSongs(false) }) {
        // Items show 1-based numbers while goToSong receives the 0-based index: the third item
        // calls goToSong(2).
        s.songs.forEachIndexed { index, song ->
            DropdownMenuItem(text = { Text("${index + 1}. ${song.song.title}") }, onClick = { onShowSongs(false); viewModel.goToSong(index) })
        }
    }
    IconButton(onClick = viewModel::togglePedalControl) {
        // The icon's tint and description both follow pedalControlEnabled.
        Icon(
            Icons.Default.Gamepad,
            stringResource(if (s.pedalControlEnabled) R.string.performance_pedal_disable else R.string.performance_pedal_enable),
            tint = if (s.pedalControlEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    IconButton(onClick = viewModel::toggleMetronome) {
        Icon(Icons.Default.Timer, stringResource(if (s.isMetronomeRunning) R.string.performance_metronome_stop else R.string.performance_metronome_start))
    }
    // The beat number shows only while the metronome runs.
    if (s.isMetronomeRunning) Text("${s.currentBeat}")
    IconButton(onClick = onToggleSpeed) {
        Icon(Icons.Default.Speed, stringResource(if (showSpeed) R.string.performance_speed_hide else R.string.performance_speed_show))
    }
}

/** Previous, scroll back, play/pause, stop, scroll forward, next. */
@Composable
private fun TransportControls(s: PerformanceState, viewModel: PerformanceViewModel) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
        // Previous and next are disabled per hasPrevious and hasNext; the scroll, play and stop
        // buttons are always enabled.
        IconButton(onClick = viewModel::previousSong, enabled = s.hasPrevious) { Icon(Icons.Default.SkipPrevious, stringResource(R.string.performance_previous)) }
        IconButton(onClick = viewModel::scrollBackward) { Icon(Icons.Default.KeyboardDoubleArrowUp, stringResource(R.string.pedal_key_prev_viewport)) }
        IconButton(onClick = viewModel::togglePlayPause) {
            if (s.isPlaying) Icon(Icons.Default.Pause, stringResource(R.string.performance_pause))
            else Icon(Icons.Default.PlayArrow, stringResource(R.string.performance_play))
        }
        IconButton(onClick = viewModel::stop) { Icon(Icons.Default.Stop, stringResource(R.string.performance_stop)) }
        IconButton(onClick = viewModel::scrollForward) { Icon(Icons.Default.KeyboardDoubleArrowDown, stringResource(R.string.pedal_key_next_viewport)) }
        IconButton(onClick = viewModel::nextSong, enabled = s.hasNext) { Icon(Icons.Default.SkipNext, stringResource(R.string.performance_next)) }
    }
}

@Composable
private fun ScrollSpeedControl(pixelsPerBeat: Float?, onChange: (Float) -> Unit) {
    // Local value for the drag, reset whenever the view model's value changes; with no value it
    // starts at 30.
    var value by remember(pixelsPerBeat) { mutableFloatStateOf(pixelsPerBeat ?: 30f) }
    val description = stringResource(R.string.performance_scroll_speed)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.scroll_speed_label))
        // onChange runs once per drag, when it finishes, not on every move; the range is 5 to 120.
        Slider(
            value = value,
            onValueChange = { value = it },
            onValueChangeFinished = { onChange(value) },
            valueRange = 5f..120f,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp).semantics { contentDescription = description },
        )
        // Shown truncated: 42.7 displays as 42.
        Text("${value.toInt()}")
    }
}

/**
 * A song by its type, at its effective BPM: GFR and ChordPro scroll while playing, PDF pages turn.
 * [steps] moves one screen (or page) forward (+1) or back (-1).
 */
@Composable
internal fun PerformanceSongContent(
    performanceSong: PerformanceSong,
    isPlaying: Boolean,
    pixelsPerBeat: Float?,
    scrollState: ScrollState,
    steps: Flow<Int>,
    syncScrollPosition: Float,
    onScrollPositionChanged: (Float) -> Unit,
    onScrollToBottom: () -> Unit,
    restoredScrollOffset: Int,
    pdfHint: String,
) {
    val song = performanceSong.song
    // PDFs consume steps themselves as page turns; other types scroll here.
    if (song.fileType != FileType.PDF) {
        // Each step moves one viewport height: at offset 1200 with an 800-pixel viewport, +1
        // animates to 2000 and -1 to 400, and ScrollState keeps the result within its bounds.
        LaunchedEffect(steps) { steps.collect { scrollState.animateScrollTo(scrollState.value + it * scrollState.viewportSize) } }
    }
    // Changing the song or its file URI drops all state remembered inside, such as the parsed
    // song, line positions and PDF page, while the step collector above keeps running.
    key(song.id, song.fileUri) {
        when (song.fileType) {
            FileType.GFR -> GfrPerformanceContent(
                performanceSong, isPlaying, pixelsPerBeat, scrollState, syncScrollPosition,
                onScrollPositionChanged, onScrollToBottom, restoredScrollOffset,
            )
            FileType.CHORDPRO -> ChordProPerformanceContent(performanceSong, isPlaying, pixelsPerBeat, scrollState, syncScrollPosition, onScrollPositionChanged)
            FileType.PDF -> PdfPerformanceContent(performanceSong, steps, pdfHint)
        }
    }
}

@Composable
private fun ChordProPerformanceContent(
    performanceSong: PerformanceSong,
    isPlaying: Boolean,
    pixelsPerBeat: Float?,
    scrollState: ScrollState,
    syncScrollPosition: Float,
    onScrollPositionChanged: (Float) -> Unit,
) {
    // Null while loading; a failed result shows the load error below.
    val parsed = rememberChordProSong(performanceSong.song.fileUri)
    // These two effects come before the early return, so they are composed whether the song
    // loaded, failed or is still loading.
    AutoScrollEffect(performanceSong.effectiveBpm, pixelsPerBeat, isPlaying, scrollState)
    ScrollPositionSync(scrollState, syncScrollPosition, onScrollPositionChanged)
    val song = parsed?.getOrNull()
    if (song == null) {
        if (parsed != null) Text(stringResource(R.string.performance_load_error), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
        return
    }
    // A null transposition offset means no change.
    val shown = remember(song) { ChordTransposer.transposeSong(song, performanceSong.song.transpositionOffset ?: 0) }
    val markers = remember(song) { song.extractMarkers() }
    // Each line's top in the scrolled column; a line not laid out yet counts as below the view.
    val lineTops = remember(song) { IntArray(song.lines.size) { Int.MAX_VALUE } }
    // Index of the last line whose top is at or above the scroll offset, never below 0: with tops
    // [0, 40, 90] and offset 50 it is 1. lineTops isn't snapshot state, so this is recomputed when
    // the scroll offset changes, not when a line is laid out.
    val currentLine by remember(song) { derivedStateOf { lineTops.indexOfLast { it <= scrollState.value }.coerceAtLeast(0) } }
    Box {
        Column(Modifier.fillMaxSize().verticalScroll(scrollState).padding(16.dp), Arrangement.spacedBy(8.dp)) {
            shown.artist?.let { ArtistTitle(it) }
            shown.lines.forEachIndexed { index, line ->
                Box(Modifier.onGloballyPositioned { lineTops[index] = it.positionInParent().y.toInt() }) { ChordLine(line) }
            }
            // 200dp after the last line adds to the scrollable length.
            Spacer(Modifier.height(200.dp))
        }
        // Drawn over the column and outside its scroll, so the overlay stays put while the text
        // moves.
        StructureOverlay(markers, currentLine)
    }
}

@Composable
private fun PdfPerformanceContent(performanceSong: PerformanceSong, steps: Flow<Int>, hint: String) {
    Column(Modifier.fillMaxSize()) {
        Text(hint, Modifier.padding(8.dp), style = MaterialTheme.typography.bodySmall)
        // rememberPdfRenderer yields a Result; on failure the error text is shown and this content
        // returns early.
        val pdf = rememberPdfRenderer(performanceSong.song.fileUri).getOrElse {
            Text(stringResource(R.string.performance_load_error), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
            return
        }
        // Starts at the first page; the key in PerformanceSongContent resets it for each song or
        // file.
        var page by remember { mutableIntStateOf(0) }
        // Keyed on the renderer, so a new document restarts collection. Steps are clamped to the
        // pages: on page 4 of 5, +1 stays at 4, and on page 0, -1 stays at 0.
        LaunchedEffect(pdf) { steps.collect { page = (page + it).coerceIn(0, pdf.pageCount - 1) } }
        // Null until the page is rendered, which leaves the area empty.
        val bitmap = rememberPdfPage(pdf, page)
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            bitmap?.let { Image(it.asImageBitmap(), stringResource(R.string.cd_pdf_page), Modifier.fillMaxSize()) }
        }
        // The page bar sets the page directly, sharing it with the step collector.
        PdfPageBar(page, pdf.pageCount) { page = it }
    }
}
