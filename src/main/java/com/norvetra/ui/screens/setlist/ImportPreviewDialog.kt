/*
 * Shows a confirmation dialog for importing a setlist, built from an ImportPreview that lists
 * which exported songs matched local songs and which could not be found. The dialog only displays
 * the preview and reports the user's choice through onConfirm or onDismiss; it does not import
 * anything itself. The matched section lists each song with the method that matched it. The
 * missing section lists the songs that were not found. The import button works only when at least
 * one song matched.
 */
package com.norvetra.ui.screens.setlist

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norvetra.R
import com.norvetra.data.transfer.ImportPreview
import com.norvetra.data.transfer.MatchMethod

/**
 * Green marks matched songs; the accent colour marks the missing songs and the no-match notice.
 */
private val GreenColor = Color(0xFF4CAF50)
private val AccentColor = Color(0xFF7C3AED)

@Composable
fun ImportPreviewDialog(
    preview: ImportPreview,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // This flag drives four things: whether the matched section is drawn, the gap before the
    // missing section, the no-match notice, and whether Import is enabled. If both lists are
    // empty, the body is blank and only Cancel works.
    val hasMatched = preview.matchedSongs.isNotEmpty()

    // Tapping outside the dialog or pressing back calls onDismiss, the same callback as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.dialog_import_setlist_title, preview.setlistName)) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                // ── Matched songs ─────────────────────────────────────────────
                if (hasMatched) {
                    // Picks the heading by count: with one match, the singular string is used with
                    // no argument; with 3 matches, the plural string is formatted with 3.
                    Text(
                        text = if (preview.matchedSongs.size == 1)
                            stringResource(R.string.import_preview_matched_one)
                        else
                            stringResource(R.string.import_preview_matched_many, preview.matchedSongs.size),
                        color = GreenColor,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Spacer(Modifier.height(4.dp))
                    // Draws one row per match: a check icon, the exported title and the match
                    // method.
                    preview.matchedSongs.forEach { match ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.Default.Check,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = GreenColor
                            )
                            Spacer(Modifier.width(6.dp))
                            // weight(1f) gives the title all the width the icon, spacers and
                            // method label leave over. A long title then wraps instead of pushing
                            // the label off the row.
                            Text(
                                text = match.exportEntry.title,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Spacer(Modifier.width(4.dp))
                            // This when is used as a value with no else branch, so it must cover
                            // every MatchMethod. Adding a new method will not compile until it
                            // gets a label here.
                            Text(
                                text = when (match.matchedBy) {
                                    // The method labels are fixed strings in code, unlike the
                                    // headings, which come from string resources.
                                    MatchMethod.UUID -> "(UUID)"
                                    MatchMethod.FILENAME -> "(bestandsnaam)"
                                    MatchMethod.SHA256 -> "(SHA256)"
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }

                // ── Missing songs ─────────────────────────────────────────────
                if (preview.missingSongs.isNotEmpty()) {
                    // The gap is added only when the matched section sits above, so the missing
                    // heading is not pushed down when it comes first.
                    if (hasMatched) Spacer(Modifier.height(12.dp))
                    Text(
                        text = if (preview.missingSongs.size == 1)
                            stringResource(R.string.import_preview_missing_one)
                        else
                            stringResource(R.string.import_preview_missing_many, preview.missingSongs.size),
                        color = AccentColor,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Spacer(Modifier.height(4.dp))
                    // Each missing entry shows only its exported title, because there is no local
                    // song to report a match method for.
                    preview.missingSongs.forEach { entry ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.Default.Warning,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = AccentColor
                            )
                            Spacer(Modifier.width(6.dp))
                            // There is no weight here because nothing follows the title in this
                            // row.
                            Text(
                                text = entry.title,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    // When nothing matched, this note appears under the missing list and accounts
                    // for the disabled Import button.
                    if (!hasMatched) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.import_preview_none_match),
                            color = AccentColor,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = hasMatched) {
                // The button above it is disabled unless hasMatched is true, so onConfirm cannot
                // fire for a setlist with no matched songs.
                Text(stringResource(R.string.import_action))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel is always enabled and calls onDismiss, the same callback as dismissing
                // the dialog.
                Text(stringResource(R.string.cancel))
            }
        }
    )
}
