/*
 * Draws one clickable header for a setlist group in a lazy list: a music icon, the setlist name,
 * the number of songs passed in, and an expand or collapse arrow. The class keeps no state of its
 * own. Expansion lives in the caller's SnapshotStateMap, keyed by setlist name. A click writes the
 * negation of the isExpanded value given at construction into that map. Because the map is
 * snapshot state, Compose code that reads that entry recomposes after the write.
 */
package com.norvetra.ui.screens.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvetra.data.model.Song

/**
 * Header row for a setlist group in the library list.
 * Shows the setlist name, song count, and expand/collapse icon; clicking toggles the group.
 */
internal class SetlistHeaderItem(
    private val setlistName: String,
    private val isExpanded: Boolean,
    private val expandedGroups: SnapshotStateMap<String, Boolean>,
    private val setlistSongs: List<Song>,
) {
    /**
     * Must run inside composition, since it reads MaterialTheme and calls remember.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The click lambda is remembered with setlistName and isExpanded as keys, so it is rebuilt
        // when either changes. Otherwise it would keep writing a stale negation. Example: built
        // with isExpanded false, a click writes true. Rebuilt with true, the next click writes
        // false. Because padding comes after clickable, the 12dp margins also respond to taps.
        Row(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.small)
                .clickable(
                    onClick = remember(setlistName, isExpanded) {
                        { expandedGroups[setlistName] = !isExpanded }
                    },
                )
                .padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets this inner row take only the width left after the trailing arrow is
            // measured, so a long name cannot push the arrow out of the row.
            Row(
                Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null contentDescription makes accessibility services treat this icon as
                // decorative.
                Icon(Icons.Filled.QueueMusic, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text(setlistName, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(8.dp))
                // The count is the size of the list the caller grouped under this setlist, and it
                // shows 0 for an empty list.
                Text(
                    setlistSongs.size.toString(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The arrow and its spoken label both follow isExpanded: ExpandLess with Inklappen
            // when open, and ExpandMore with Uitklappen when closed.
            Icon(
                if (isExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = if (isExpanded) "Inklappen" else "Uitklappen",
            )
        }
    }
}
