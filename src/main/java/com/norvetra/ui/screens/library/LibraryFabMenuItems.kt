/*
 * Supplies the two entries of a dropdown menu; each entry first closes the menu through the shared
 * showFabMenu flag, then either opens the system file picker or resets the title and shows the
 * new-song dialog.
 */
package com.norvetra.ui.screens.library

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.LibraryFabMenuItems(
    filePickerLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    showFabMenu: MutableState<Boolean>,
    newSongTitle: MutableState<String>,
    showNewSongDialog: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("Import From File") },
        onClick = {
            showFabMenu.value = false
            filePickerLauncher.launch(arrayOf("*/*"))
        },
        leadingIcon = { Icon(Icons.Default.FolderOpen, contentDescription = null) }
    )
    // Clears the title before showing the dialog so it opens empty instead of with text from an
    // earlier entry.
    DropdownMenuItem(
        text = { Text("New Song") },
        onClick = {
            showFabMenu.value = false
            newSongTitle.value = ""
            showNewSongDialog.value = true
        },
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = null) }
    )
}
