/*
 * Shows a ChordPro song as a lazily composed scrolling list: an artist heading when one is set,
 * then one row per song line, with the scroll position kept in the caller's LazyListState.
 */
package com.norvetra.ui.screens.viewer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvetra.data.model.ChordProSong

internal class SongLazyColumnContent(
    private val displaySong: ChordProSong,
    private val listState: LazyListState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on displaySong, so the same content lambda is reused across recompositions until a
        // different song object is passed.
        val songContent = remember<LazyListScope.() -> Unit>(displaySong) {
            {
                // With an artist present, the heading takes list index 0 and song lines start at
                // index 1.
                displaySong.artist?.let { artistName ->
                    item {
                        ArtistTitle(artistName)
                    }
                }
                val lines = displaySong.lines
                // A null key leaves items keyed by their position.
                items(
                    count = lines.size,
                    key = null,
                    contentType = { null },
                ) { index ->
                    ChordLine(lines[index])
                }
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = songContent,
        )
    }
}
