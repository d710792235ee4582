/*
 * Renders the lower part of a band setup card inside a column: a divider, then the join URL and a
 * copy button in one row, then a label with the text after the URL's last slash. The copy button
 * puts the URL on the caller's clipboard. It then launches a coroutine in the caller's scope to
 * show the given message through the caller's snackbar host. The caller owns all of these objects
 * and the message string.
 */
package com.norvetra.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norvetra.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope, so it can only be called from inside a column's content.
 */
@Composable
internal fun ColumnScope.BandSetupCardContent(
    joinUrl: String,
    clipboardManager: ClipboardManager,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    linkCopiedMessage: String,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the URL all the row width the button leaves. A long URL is then cut
            // to one line with an ellipsis instead of pushing the button out of the row.
            SelectionContainer(modifier = Modifier.weight(1f)) {
                Text(
                    joinUrl,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Keyed on these four values, remember reuses the same click lambda across
            // recompositions until one of them changes.
            IconButton(
                onClick = remember(clipboardManager, joinUrl, scope, linkCopiedMessage) {
                    {
                        clipboardManager.setText(AnnotatedString(joinUrl))
                        // showSnackbar is a suspending call, so it runs in a launched coroutine
                        // instead of inside the click handler itself.
                        scope.launch { snackbarHostState.showSnackbar(linkCopiedMessage) }
                    }
                },
            ) {
                Icon(Icons.Outlined.ContentCopy, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            }
        }
        // The API key is the last path segment of the join URL.
        Text(
            "${stringResource(R.string.band_setup_api_key_label)}: ${joinUrl.substringAfterLast("/")}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
