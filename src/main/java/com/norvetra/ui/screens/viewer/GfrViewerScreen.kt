/*
 * Shows one song's parsed content in a Compose screen. GfrViewerScreen asks its view model to load
 * the song for the given id and collects the view model's state. From that state it picks a
 * spinner, an error message or the selected track. GfrTrackContent turns the track's sections into
 * one scrolling list of a header row followed by one item per content block. Each block kind is
 * handed to its own small composable. The only shared state is the view model's state flow, and
 * the string count is worked out once per Ready composition and passed to every tab line.
 */
package com.norvetra.ui.screens.viewer

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvetra.R
import com.norvetra.data.format.GfrContentBlock
import com.norvetra.data.format.GfrTrack
import com.norvetra.data.format.SectionType
import com.norvetra.data.model.ChordLyricSegment
import com.norvetra.ui.theme.DmMonoFamily

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GfrViewerScreen(
    songId: String,
    onBack: () -> Unit,
    viewModel: GfrViewerViewModel = viewModel(factory = GfrViewerViewModel.Factory)
) {
    // Keyed on songId, so the load runs when the screen enters composition and again only when the
    // id changes. Recomposing does not reload, and a changed id cancels the earlier effect's
    // coroutine.
    LaunchedEffect(songId) {
        viewModel.loadSong(songId)
    }

    // The `by` delegate makes each read of state return the latest value, so every emission from
    // the view model recomposes the screen.
    val state by viewModel.state.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    when (val s = state) {
                        is GfrViewerState.Ready -> Column {
                            // Only the Ready state carries a song. In every other state the title
                            // slot shows an empty Text, while the back button stays usable.
                            Text(s.song.title)
                            // No song comes from a MusicXML import, so every subtitle is labelled
                            // NorveTra.
                            Text(
                                "${s.song.artist} · NorveTra",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        else -> Text("")
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // Binding `s` lets each branch smart-cast to its own state's fields. Spinner and
            // messages align to the centre, while track content keeps the Box's top-start
            // alignment.
            when (val s = state) {
                is GfrViewerState.Loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center)
                )

                is GfrViewerState.Error -> Text(
                    text = s.message,
                    modifier = Modifier.align(Alignment.Center).padding(16.dp),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.error
                )

                is GfrViewerState.Ready -> {
                    // A null selected track is not treated as an error. It leads to one of the two
                    // messages below.
                    val track = s.selectedTrack
                    if (track != null) {
                        // The count comes from the view model for this track and is passed
                        // unchanged to every tab line it contains.
                        val stringCount = viewModel.stringCountForTrack(track)
                        GfrTrackContent(track = track, stringCount = stringCount)
                    } else if (s.document.tracks.isNotEmpty()) {
                        // A document that has tracks but no selected one gets the role-specific
                        // message. A document with no tracks at all falls through to the generic
                        // message.
                        Text(
                            text = stringResource(R.string.viewer_no_content_for_role),
                            modifier = Modifier.align(Alignment.Center).padding(16.dp),
                            style = MaterialTheme.typography.bodyLarge
                        )
                    } else {
                        Text(
                            text = stringResource(R.string.viewer_no_content),
                            modifier = Modifier.align(Alignment.Center).padding(16.dp),
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun GfrTrackContent(track: GfrTrack, stringCount: Int) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Sections are flattened into one list, each adding a header item and then its blocks. For
        // example, sections with 3 and 2 blocks make 7 list items.
        track.sections.forEach { section ->
            item { GfrSectionHeader(section.type) }
            items(section.blocks) { block ->
                when (block) {
                    is GfrContentBlock.ChordLine -> GfrChordLineItem(block)
                    is GfrContentBlock.TabLine -> GfrTabLineItem(block, stringCount)
                    is GfrContentBlock.Empty -> {
                        // An empty block adds 8dp, and the 4dp list spacing on both sides of it
                        // gives a 16dp gap between its neighbours.
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                    is GfrContentBlock.Comment -> GfrCommentItem(block)
                }
            }
        }
    }
}

@Composable
fun GfrSectionHeader(type: SectionType) {
    // `when` is used as a value with no else branch, so it must cover every SectionType. A new
    // section kind needs a label here. Custom sections show their own name as it stands, not a
    // string resource.
    val label = when (type) {
        is SectionType.Intro -> stringResource(R.string.section_intro)
        is SectionType.Verse -> stringResource(R.string.section_verse)
        is SectionType.Chorus -> stringResource(R.string.section_chorus)
        is SectionType.Bridge -> stringResource(R.string.section_bridge)
        is SectionType.Solo -> stringResource(R.string.section_solo)
        is SectionType.Interlude -> stringResource(R.string.section_interlude)
        is SectionType.PreChorus -> stringResource(R.string.section_prechorus)
        is SectionType.Outro -> stringResource(R.string.section_outro)
        is SectionType.Custom -> type.name
    }
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
            .padding(horizontal = 4.dp, vertical = 8.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold
    )
}

@Composable
fun GfrChordLineItem(block: GfrContentBlock.ChordLine) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Each segment's `lyric` field is copied into ChordLyricSegment's `lyrics`, so the shared
        // ChordLyricSegmentItem can draw it. Segments sit left to right in one Row.
        block.segments.forEach { seg ->
            ChordLyricSegmentItem(
                ChordLyricSegment(
                    chord = seg.chord,
                    lyrics = seg.lyric
                )
            )
        }
    }
}

@Composable
fun GfrTabLineItem(block: GfrContentBlock.TabLine, stringCount: Int) {
    // buildTabRows gets the track-wide string count, and each string it returns becomes one text
    // row.
    val rows = buildTabRows(block, stringCount)
    // One scroll state serves the whole Column, so all rows of a tab line scroll together. A
    // single line and a monospace font keep the columns of every row lined up.
    Column(
        modifier = Modifier.horizontalScroll(rememberScrollState())
    ) {
        rows.forEach { row ->
            Text(
                text = row,
                fontFamily = DmMonoFamily,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
fun GfrCommentItem(block: GfrContentBlock.Comment) {
    // Comments are italic and dimmed so they stand apart from chord and tab lines.
    Text(
        text = block.text,
        modifier = Modifier.padding(horizontal = 4.dp),
        style = MaterialTheme.typography.bodySmall,
        fontStyle = FontStyle.Italic,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
