package com.norvetra.ui.screens.performance

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.norvetra.R
import com.norvetra.data.format.GfrSection
import com.norvetra.ui.screens.viewer.GfrSectionHeader

/**
 * The song's sections, one row each with the viewer's section label; the row at
 * [currentSectionIndex] is highlighted and tapping a row calls [onSectionJump] with its index.
 */
@Composable
fun SectionNavigatorPanel(
    sections: List<GfrSection>,
    currentSectionIndex: Int,
    onSectionJump: (Int) -> Unit,
) {
    val description = stringResource(R.string.cd_section_navigator)
    LazyColumn(Modifier.width(160.dp).fillMaxHeight().semantics { contentDescription = description }) {
        itemsIndexed(sections) { index, section ->
            val current = index == currentSectionIndex
            Surface(
                selected = current,
                onClick = { onSectionJump(index) },
                color = if (current) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
            ) {
                GfrSectionHeader(section.type)
            }
        }
    }
}
