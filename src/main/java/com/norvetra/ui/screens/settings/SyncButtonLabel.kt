/*
 * Fills a button's row with its label: while the passed flag is true, a small spinner and an 8dp
 * gap come before the busy text, and otherwise only the idle text shows. The test-connection label
 * calls the same function with its own two strings, so the sync and test buttons show progress the
 * same way.
 */
package com.norvetra.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norvetra.R

@Composable
internal fun RowScope.SyncButtonLabel(
    isSyncing: State<Boolean>,
    busyLabel: Int = R.string.server_sync_syncing,
    idleLabel: Int = R.string.server_sync_sync_now
) {
    if (isSyncing.value) {
        // The spinner is drawn in onPrimary, the same colour a default filled button uses for its
        // content, so it stays visible on the primary background.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(8.dp))
    }
    Text(
        stringResource(if (isSyncing.value) busyLabel else idleLabel)
    )
}

/** The test button's twin of [SyncButtonLabel]. */
@Composable
internal fun RowScope.TestConnectionButtonLabel(isTesting: State<Boolean>) =
    SyncButtonLabel(isTesting, R.string.server_sync_testing, R.string.server_sync_test_button)
