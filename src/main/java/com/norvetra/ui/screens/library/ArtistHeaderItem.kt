/*
 * Draws one collapsible artist group header for a lazy list: the artist name, the number of songs
 * in artistSongs, and an expand or collapse chevron. The constructor fixes the inputs, and invoke
 * is an extension on LazyItemScope, so it can only be called from inside a lazy list item. Tapping
 * the row writes the opposite of isExpanded into the shared expandedGroups map under artistName.
 * Because that map is Compose snapshot state, the write triggers recomposition of anything that
 * reads it.
 */
package com.norvetra.ui.screens.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.norvetra.R
import com.norvetra.data.model.Song

internal class ArtistHeaderItem(
    private val artistName: String,
    private val isExpanded: Boolean,
    private val expandedGroups: SnapshotStateMap<String, Boolean>,
    private val artistSongs: List<Song>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The lambda is remembered with artistName and isExpanded as keys, so it is rebuilt
        // whenever either changes. Without isExpanded as a key, the lambda would keep an old flag
        // and write the same value on every tap. For example, when isExpanded is false, a tap
        // stores true.
        val onClick = remember(artistName, isExpanded) {
            { expandedGroups[artistName] = !isExpanded }
        }
        // The background and clickable come before padding, so the fill and the touch area cover
        // the padded edges too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    shape = MaterialTheme.shapes.small,
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name and count all the width left over, which keeps the chevron
            // pinned at the end.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(artistName, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(8.dp))
                // Shows the plain list size, so three songs show "3" and an empty list shows "0".
                Text(
                    artistSongs.size.toString(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The chevron image and its content description both follow isExpanded: ExpandLess
            // with cd_collapse when expanded, and ExpandMore with cd_expand otherwise.
            Icon(
                if (isExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = stringResource(
                    if (isExpanded) R.string.cd_collapse else R.string.cd_expand,
                ),
            )
        }
    }
}
