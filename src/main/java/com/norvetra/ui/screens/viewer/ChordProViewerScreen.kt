/*
 * Shows a ChordPro song inside the viewer frame that the PDF screen also uses, with transpose
 * buttons in the top bar. The shared view model supplies the Ready state with the file's uri and a
 * transposition offset. rememberChordProSong reads and parses the file on an IO thread. The parsed
 * song is transposed again whenever it or the offset changes, while the structure markers always
 * come from the untransposed song. The remaining composables draw a single artist line, one
 * ChordPro line, or one chord-over-lyric segment.
 */
package com.norvetra.ui.screens.viewer

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvetra.R
import com.norvetra.data.model.ChordLyricSegment
import com.norvetra.data.model.ChordProLine
import com.norvetra.data.model.ChordProSong
import com.norvetra.ui.screens.performance.StructureOverlay
import com.norvetra.ui.theme.DmMonoFamily
import com.norvetra.util.ChordProParser
import com.norvetra.util.ChordTransposer
import com.norvetra.util.extractMarkers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The ChordPro viewer shares [PdfViewerViewModel]: its Ready state and the song's transposition. */
@Composable
fun ChordProViewerScreen(
    songId: String,
    onNavigateBack: () -> Unit,
    viewModel: PdfViewerViewModel = viewModel(factory = PdfViewerViewModel.Factory),
) {
    // Loading is keyed on songId: a new id loads again, while plain recomposition does not.
    LaunchedEffect(songId) { viewModel.loadSong(songId) }
    val state by viewModel.viewerState.collectAsState()
    // The offset is shown with a plus sign only when it is positive: 2 reads "+2", 0 reads "0" and
    // -1 reads "-1".
    val offset by viewModel.transpositionOffset.collectAsState()
    ViewerScaffold(
        state = state,
        onNavigateBack = onNavigateBack,
        onFileGranted = viewModel::grantFile,
        actions = {
            IconButton(onClick = { viewModel.adjustTransposition(-1) }) {
                Icon(Icons.Default.KeyboardArrowDown, stringResource(R.string.viewer_transpose_down))
            }
            Text(if (offset > 0) "+$offset" else "$offset")
            IconButton(onClick = { viewModel.adjustTransposition(1) }) {
                Icon(Icons.Default.KeyboardArrowUp, stringResource(R.string.viewer_transpose_up))
            }
        },
    ) { ready ->
        rememberChordProSong(ready.uri)?.onFailure {
            // While the song is still null, the ?. chain skips both branches and the area stays
            // empty. A failed read or parse shows the exception's message, or its class's simple
            // name when there is no message.
            ViewerMessage(stringResource(R.string.viewer_error), stringResource(R.string.error_cannot_load_file, it.message ?: it.javaClass.simpleName), onNavigateBack)
        }?.onSuccess { song ->
            val displaySong = remember(song, offset) { ChordTransposer.transposeSong(song, offset) }
            // Markers are computed once per parsed song. Changing the offset transposes the
            // display but does not rebuild the markers.
            val markers = remember(song) { song.extractMarkers() }
            val listState = rememberLazyListState()
            // The artist header is the list's first item; while it shows, line 0 is the current line.
            val headerItems = if (song.artist != null) 1 else 0
            // The Box stacks the structure overlay on top of the song list, both filling the same
            // area.
            Box {
                // SongLazyColumnContent is called again only when displaySong or listState
                // changes. The function it returns is invoked on every composition.
                remember(displaySong, listState) { SongLazyColumnContent(displaySong, listState) }()
                StructureOverlay(markers, (listState.firstVisibleItemIndex - headerItems).coerceAtLeast(0))
            }
        }
    }
}

/** The ChordPro song at [uri], read and parsed off the main thread; null until it is ready. */
@Composable
internal fun rememberChordProSong(uri: Uri): Result<ChordProSong>? {
    val context = LocalContext.current
    // produceState starts at null and restarts the read when uri changes. The state stays null
    // until the IO work finishes.
    val parsed by produceState<Result<ChordProSong>?>(null, uri) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                // A null stream from openInputStream fails requireNotNull. runCatching turns that,
                // like any I/O or parse exception, into a failed Result. use closes the reader
                // once the text is read.
                val text = requireNotNull(context.contentResolver.openInputStream(uri)).bufferedReader().use { it.readText() }
                ChordProParser.parse(text)
            }
        }
    }
    return parsed
}

@Composable
fun ArtistTitle(artist: String) {
    Text(artist, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Each ChordPro line kind maps to one composable. Section names are bold, comments are italic and
 * muted, and an empty line is an 8 dp gap.
 */
@Composable
fun ChordLine(line: ChordProLine) {
    when (line) {
        is ChordProLine.SectionHeader -> Text(line.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        is ChordProLine.LyricLine -> Row { line.segments.forEach { ChordLyricSegmentItem(it) } }
        is ChordProLine.Comment -> Text(line.text, fontStyle = FontStyle.Italic, color = MaterialTheme.colorScheme.onSurfaceVariant)
        ChordProLine.EmptyLine -> Spacer(Modifier.height(8.dp))
    }
}

/** One chord over its lyric; a segment without a chord keeps an empty chord row, so lyrics stay level. */
@Composable
fun ChordLyricSegmentItem(segment: ChordLyricSegment) {
    // Each segment's width is the wider of its chord and its lyric, so a long chord over a short
    // syllable pushes the following segments to the right.
    Column {
        Text(segment.chord ?: "", color = MaterialTheme.colorScheme.primary, fontFamily = DmMonoFamily, fontWeight = FontWeight.Bold)
        Text(segment.lyrics)
    }
}
