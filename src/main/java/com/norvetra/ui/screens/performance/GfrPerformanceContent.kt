/*
 * Loads a song's GFR document off the main thread, picks the track for the selected role, and lays
 * out its sections in a scrollable column. While laying them out it records each section header's
 * y offset in sectionOffsets. A non-empty per-section BPM map sends those offsets to the
 * multi-section auto-scroll; otherwise the single effective BPM drives scrolling, and a null BPM
 * means no auto-scroll. Scroll position is restored once, shared as a 0-to-1 fraction through
 * ScrollPositionSync, and reported as reaching the bottom after a two-second hold near the end
 * during playback.
 */
package com.norvetra.ui.screens.performance

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.norvetra.NorveTraApplication
import com.norvetra.R
import com.norvetra.data.format.GfrContentBlock
import com.norvetra.data.format.GfrDocument
import com.norvetra.data.model.PerformanceSong
import com.norvetra.ui.screens.viewer.GfrChordLineItem
import com.norvetra.ui.screens.viewer.GfrCommentItem
import com.norvetra.ui.screens.viewer.GfrSectionHeader
import com.norvetra.ui.screens.viewer.GfrTabLineItem
import com.norvetra.ui.screens.viewer.selectTrack
import com.norvetra.ui.screens.viewer.stringCountForTrack

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Renders the GFR content (chords, comments, tabs) of a performance song for live
 * reading, with BPM-driven auto-scroll and scroll position reporting and syncing.
 */
@Composable
fun GfrPerformanceContent(
    performanceSong: PerformanceSong,
    isPlaying: Boolean,
    pixelsPerBeat: Float?,
    scrollState: ScrollState,
    syncScrollPosition: Float,
    onScrollPositionChanged: (Float) -> Unit,
    onScrollToBottom: () -> Unit,
    restoredScrollOffset: Int,
    sectionOffsets: SnapshotStateList<Pair<String, Int>> = remember { mutableStateListOf<Pair<String, Int>>() }
) {
    val context = LocalContext.current
    // This throws ClassCastException unless the application is a NorveTraApplication.
    val app = context.applicationContext as NorveTraApplication
    val repository = app.gfrRepository
    val roleRepository = app.roleRepository

    // Keyed on the song id, so switching songs starts again from a null document and no error, and
    // the spinner shows until the effect below finishes loading.
    var document by remember(performanceSong.song.id) { mutableStateOf<GfrDocument?>(null) }
    var loadError by remember(performanceSong.song.id) { mutableStateOf<String?>(null) }

    // Both states are cleared before loading so a previous song's error never stays on screen.
    // When loading fails, the localized message uses the exception's message or, if that is null,
    // its class's simple name.
    LaunchedEffect(performanceSong.song.id) {
        document = null
        loadError = null
        try {
            document = withContext(Dispatchers.IO) {
                repository.load(performanceSong.song.fileUri)
            }
        } catch (e: Exception) {
            loadError = context.getString(
                R.string.error_loading_failed,
                e.message ?: e::class.java.simpleName,
            )
        }
    }

    // This is null until the role flow emits, and selectTrack receives that null on the first
    // compositions.
    val selectedRole by roleRepository.selectedRole.collectAsState(initial = null)

    // Auto-scroll with playback speed - use multi-section mode if BPM map exists
    val sectionBpmMap = performanceSong.song.sectionBpmMap
    // An empty map is treated the same as no map, so single-BPM mode is used.
    if (sectionBpmMap.isNullOrEmpty()) {
        // Single BPM mode with effective BPM resolution
        performanceSong.effectiveBpm?.let { bpm ->
            AutoScrollEffect(
                bpm = bpm,
                pixelsPerBeat = pixelsPerBeat,
                isPlaying = isPlaying,
                scrollState = scrollState,
            )
        }
    } else {
        // Multi-section BPM mode with per-section scroll speeds
        MultiSectionAutoScrollEffect(
            sectionBpmMap = sectionBpmMap,
            sectionOffsets = sectionOffsets,
            defaultBpm = performanceSong.effectiveBpm,
            pixelsPerBeat = pixelsPerBeat,
            isPlaying = isPlaying,
            scrollState = scrollState,
        )
    }

    // Restore a saved scroll offset
    LaunchedEffect(restoredScrollOffset) {
        // Offsets of zero or less are ignored. The effect reruns only when the offset value
        // changes, so the same saved offset is applied only once.
        if (restoredScrollOffset > 0) {
            scrollState.scrollTo(restoredScrollOffset)
        }
    }

    ScrollPositionSync(scrollState, syncScrollPosition, onScrollPositionChanged)

    // Notify when scrolled to the bottom
    // Only trigger when autoscroll is actively playing
    LaunchedEffect(scrollState.value, scrollState.maxValue, isPlaying) {
        // With maxValue 5000, any value from 4900 up counts as the bottom, and maxValue > 0
        // excludes content that fits without scrolling. Because the effect is keyed on value,
        // maxValue and isPlaying, any scroll step or pause during the delay cancels it and starts
        // the check again. The callback therefore needs the position to stay still near the bottom
        // for two seconds while playing.
        if (scrollState.value >= scrollState.maxValue - 100 && scrollState.maxValue > 0 && isPlaying) {
            delay(2000) // 2 second pause at the bottom
            // Check again that we're still at the bottom
            if (scrollState.value >= scrollState.maxValue - 100) {
                onScrollToBottom()
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize(),
    ) {
        when {
            // An error takes precedence over the spinner, because document stays null when loading
            // fails.
            loadError != null -> Text(
                text = loadError!!,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(16.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyLarge,
            )
            document == null -> CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
            )
            else -> {
                // A null track means the document has nothing for the selected role, and the else
                // branch below explains why.
                val track = selectTrack(document!!, selectedRole)
            if (track != null) {
                // This is computed once per track and given to every tab line so they all draw the
                // same number of strings.
                val stringCount = stringCountForTrack(track)
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    for (section in track.sections) {
                        // Track section position for auto-scroll sync
                        Box(
                            modifier = Modifier.onGloballyPositioned { coordinates ->
                                val yOffset = coordinates.positionInParent().y.toInt()
                                // Entries are matched by section id and updated in place, so
                                // relayouts overwrite offsets instead of appending duplicates. If
                                // two sections share an id they share one entry, which holds
                                // whichever was positioned last. The offsets are taken relative to
                                // the column, so they do not shift as it scrolls.
                                val existingIndex = sectionOffsets.indexOfFirst { it.first == section.id }
                                if (existingIndex >= 0) {
                                    sectionOffsets[existingIndex] = Pair(section.id, yOffset)
                                } else {
                                    sectionOffsets.add(Pair(section.id, yOffset))
                                }
                            },
                        ) {
                            GfrSectionHeader(type = section.type)
                        }
                        for (block in section.blocks) {
                            // Empty blocks render as an 8 dp gap instead of text.
                            when (block) {
                                is GfrContentBlock.ChordLine -> GfrChordLineItem(block = block)
                                is GfrContentBlock.TabLine -> GfrTabLineItem(
                                    block = block,
                                    stringCount = stringCount,
                                )
                                is GfrContentBlock.Comment -> GfrCommentItem(block = block)
                                is GfrContentBlock.Empty -> Spacer(Modifier.height(8.dp))
                            }
                        }
                    }
                    // Extra space at the bottom so the end can be scrolled past
                    Spacer(Modifier.height(200.dp))
                }
            } else {
                // A document with tracks but none for this role gets a different message from a
                // document with no tracks at all.
                val message = if (document!!.tracks.isNotEmpty()) {
                    stringResource(R.string.performance_no_content_for_role)
                } else {
                    stringResource(R.string.performance_no_content)
                }
                Text(
                    text = message,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(16.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            }
        }
    }
}

/** The scroll position goes out as a fraction of the scroll range; a master's position comes in the same way. */
@Composable
internal fun ScrollPositionSync(scrollState: ScrollState, syncScrollPosition: Float, onScrollPositionChanged: (Float) -> Unit) {
    // Report scroll position updates (normalized: 0.0 to 1.0)
    LaunchedEffect(scrollState.value, scrollState.maxValue) {
        // A maxValue of 0 means the content fits on screen. Skipping that case avoids dividing by
        // zero and reports nothing.
        if (scrollState.maxValue > 0) {
            // For example, a value of 1500 with a maxValue of 6000 is reported as 0.25.
            val normalizedPosition = scrollState.value.toFloat() / scrollState.maxValue.toFloat()
            onScrollPositionChanged(normalizedPosition)
        }
    }

    // Sync scroll position from an external normalized position
    LaunchedEffect(syncScrollPosition) {
        // Negative positions mean there is no sync target and are skipped. For example, 0.25 with
        // a maxValue of 8000 animates to offset 2000. Because the effect is keyed only on the
        // incoming value, receiving the same fraction again does not scroll again.
        if (syncScrollPosition >= 0f && scrollState.maxValue > 0) {
            val targetScroll = (syncScrollPosition * scrollState.maxValue).toInt()
            // The animated scroll changes scrollState.value, which reruns the reporting effect
            // above, so a synced position is also passed back out through onScrollPositionChanged.
            scrollState.animateScrollTo(targetScroll)
        }
    }
}
