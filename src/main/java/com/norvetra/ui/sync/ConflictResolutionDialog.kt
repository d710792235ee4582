/*
 * Renders a Material 3 alert dialog that shows two versions of a song, local first and server
 * second, each with its title and last-modified time, so the user can pick one. The composable
 * holds no state. The confirm slot calls onKeepLocal, the dismiss slot calls onUseServer, and a
 * back press or outside tap calls onDismiss. Both timestamps are read as epoch milliseconds and
 * formatted with the device's default locale and time zone.
 */
package com.norvetra.ui.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norvetra.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shown when the local and server versions of a song conflict.
 * The user picks which version to keep — local or server.
 */
@Composable
fun ConflictResolutionDialog(
    songTitle: String,
    localLastModified: Long,
    serverTitle: String,
    serverLastModified: Long,
    onKeepLocal: () -> Unit,
    onUseServer: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A new formatter is built on every recomposition and uses the default time zone, so 0 shows
    // as 01 Jan 1970 00:00 only on a UTC device.
    val fmt = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault())
    // Button clicks do not trigger onDismissRequest, so each callback must hide the dialog itself
    // if it should close.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onKeepLocal) { Text(stringResource(R.string.conflict_keep_mine)) }
        },
        dismissButton = {
            TextButton(onClick = onUseServer) { Text(stringResource(R.string.conflict_use_server)) }
        },
        title = { Text(stringResource(R.string.conflict_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    stringResource(R.string.conflict_body),
                    style = MaterialTheme.typography.bodyMedium,
                )

                HorizontalDivider()

                Text(
                    stringResource(R.string.conflict_your_version),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
                // The same label resource formats both titles, so the two rows differ only in the
                // value passed.
                Text(stringResource(R.string.conflict_title_label, songTitle),
                    style = MaterialTheme.typography.bodyMedium)
                Text(
                    stringResource(R.string.conflict_modified_label, fmt.format(Date(localLastModified))),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // This adds 8dp to the column's 12dp spacing to set the two version groups apart.
                Spacer(Modifier.height(8.dp))

                // The secondary colour sets this heading apart from the local heading, which uses
                // primary.
                Text(
                    stringResource(R.string.conflict_server_version),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
                Text(stringResource(R.string.conflict_title_label, serverTitle),
                    style = MaterialTheme.typography.bodyMedium)
                Text(
                    stringResource(R.string.conflict_modified_label, fmt.format(Date(serverLastModified))),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        modifier = modifier,
    )
}
