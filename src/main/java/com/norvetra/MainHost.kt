/*
 * Lays out the app's main screen. A top bar's title can react to a long press, and its icon button
 * opens About. AdaptiveRootScreen fills the space below, inside the scaffold's padding.
 */
package com.norvetra

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.norvetra.ui.screens.main.AdaptiveRootScreen

/**
 * The main host: the app bar with the app's title (a long press calls [onTitleLongPress] when
 * [titleLongPressEnabled]) and the About entry, over [AdaptiveRootScreen].
 */
@Composable
fun MainHost(
    onNavigateToAbout: () -> Unit,
    titleLongPressEnabled: Boolean,
    onTitleLongPress: () -> Unit,
    editModeEnabled: Boolean,
) {
    // takeIf yields null when titleLongPressEnabled is false, and combinedClickable with a null
    // onLongClick ignores long presses. The empty onClick makes a plain tap on the title do
    // nothing.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        stringResource(R.string.app_name),
                        Modifier.combinedClickable(onLongClick = onTitleLongPress.takeIf { titleLongPressEnabled }, onClick = {}),
                    )
                },
                actions = {
                    IconButton(onClick = onNavigateToAbout) {
                        // Color.Unspecified turns off tinting, so the launcher drawable keeps its
                        // own colors instead of being drawn in the content color.
                        Icon(painterResource(R.drawable.ic_launcher_foreground), stringResource(R.string.cd_norvetra_icon), tint = Color.Unspecified)
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.padding(padding)) { AdaptiveRootScreen() }
    }
}
