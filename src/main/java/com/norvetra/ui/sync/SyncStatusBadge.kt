/*
 * Turns a record's SyncStatus into at most one 16 dp icon, reading tints from the current
 * MaterialTheme so they follow whichever scheme NorveTraTheme chose.
 */
package com.norvetra.ui.sync

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.norvetra.R
import com.norvetra.data.local.entities.SyncStatus

/**
 * Displays a small sync status icon.
 *
 * - PENDING_UPLOAD: cloud upload icon, 16 dp, primary tint
 * - CONFLICT: warning icon, 16 dp, error tint
 * - SYNCED: No badge rendered
 */
@Composable
fun SyncStatusBadge(
    syncStatus: SyncStatus,
    modifier: Modifier = Modifier,
) {
    when (syncStatus) {
        // Nothing is emitted, so the caller's modifier goes unused and the badge takes no layout
        // space.
        SyncStatus.SYNCED -> {
            // No badge — absence means synced
        }

        SyncStatus.PENDING_UPLOAD -> {
            // The localized content description lets accessibility services announce a state
            // otherwise shown only by icon and color.
            Icon(
                imageVector = Icons.Default.CloudUpload,
                contentDescription = stringResource(R.string.cd_sync_pending),
                modifier = modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

        SyncStatus.CONFLICT -> {
            // StageColorScheme sets no error color, so under it this tint is darkColorScheme's
            // default error.
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = stringResource(R.string.cd_sync_conflict),
                modifier = modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.error,
            )
        }
    }
}
