/*
 * Draws a full-width, tappable header row for the loose-songs section, with a title, the song
 * count and an expand/collapse arrow. Invoking it inside a LazyItemScope emits the row. A tap
 * stores the negated isExpanded flag in the shared expandedGroups snapshot map under a fixed key.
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
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norvetra.R
import com.norvetra.data.model.Song

/**
 * 散曲区折叠表头条目
 */
internal class LooseSongsHeaderItem(
    private val isExpanded: Boolean,
    private val expandedGroups: SnapshotStateMap<String, Boolean>,
    private val looseSongs: List<Song>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
            // The background and clickable modifiers come before padding, so the tinted shape and
            // the tap target both cover the 12 dp inset. A tap writes the opposite of the captured
            // isExpanded under "__other_songs__". The header never reads the map itself, so until
            // it is rebuilt with the new flag, further taps keep writing that same value.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        shape = MaterialTheme.shapes.small
                    )
                    .clickable { expandedGroups["__other_songs__"] = !isExpanded }
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f lets the title group take the free width, which keeps the arrow pinned
                // to the end edge.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.library_other_songs),
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // Shows the raw list size, so three loose songs display "3" and an empty list
                    // displays "0".
                    Text(
                        text = looseSongs.size.toString(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The arrow and its spoken description both describe the action a tap would take:
                // when expanded, it shows ExpandLess with the collapse label.
                Icon(
                    imageVector = if (isExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = stringResource(
                        if (isExpanded) R.string.cd_collapse else R.string.cd_expand
                    )
                )
            }
        }
}
