/*
 * Shows a tab editor for one section of the studio. TabSectionEditor looks up the section in the
 * ready document's first track and draws each TabLine block with TabGridEditor, a horizontally
 * scrolling grid with string rows and tab columns. A tap on a cell selects it and opens a fret
 * dialog. A long press on a filled cell opens a technique sheet. Both hand their edits to
 * StudioViewModel through setFret and setTechnique. Two local state values, pendingCell and
 * techniqueCell, drive the dialog and the sheet: grid callbacks set them, and confirming or
 * dismissing clears them.
 */
package com.norvetra.ui.screens.studio

import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.norvetra.R
import com.norvetra.data.format.GfrContentBlock
import com.norvetra.data.format.Technique
import com.norvetra.ui.screens.viewer.stringLabel
import com.norvetra.ui.screens.viewer.symbol

/**
 * Must be a composable because stringResource only works during composition. The null entry comes
 * first and is the "none" choice, so picking it passes null to setTechnique. List order is the row
 * order in the sheet.
 */
@Composable
private fun techniqueOptions(): List<Pair<Technique?, String>> = listOf(
    null                  to stringResource(R.string.studio_technique_none),
    Technique.HAMMER_ON   to stringResource(R.string.studio_technique_hammer_on),
    Technique.PULL_OFF    to stringResource(R.string.studio_technique_pull_off),
    Technique.SLIDE       to stringResource(R.string.studio_technique_slide),
    Technique.BEND        to stringResource(R.string.studio_technique_bend),
)

/**
 * Renders one [GfrContentBlock.TabLine] as a horizontally scrollable grid with
 * [stringCount] rows, strings numbered from 1 to [stringCount].
 *
 * Each cell is a tappable [Box]; selected cells are highlighted with a border.
 *
 * Long-press a non-empty cell calls [onLongPressCell] to open the technique sheet.
 */
@Composable
fun TabGridEditor(
    block: GfrContentBlock.TabLine,
    stringCount: Int,
    selectedCell: TabCellPosition?,
    blockIndex: Int,
    sectionIndex: Int,
    onCellSelected: (TabCellPosition) -> Unit,
    onLongPressCell: (TabCellPosition) -> Unit,
    onAddColumn: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // One size serves the label cells, note cells, separator height and add button, which keeps
    // every row lined up across columns.
    val cellSize = 40.dp
    val primary = MaterialTheme.colorScheme.primary
    val outline = MaterialTheme.colorScheme.outline

    Row(
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // String labels column
        Column(modifier = Modifier.padding(end = 4.dp)) {
            // Only the label column gets this 2dp spacer. The note columns start without one.
            Spacer(Modifier.height(2.dp))
            // Strings are 1-based. With a stringCount of 0 the range is empty and no rows are
            // drawn.
            for (stringIdx in 1..stringCount) {
                Box(
                    modifier = Modifier.size(cellSize),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringLabel(stringIdx, stringCount),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }

        // Tab columns (measures → columns)
        block.measures.forEachIndexed { measureIdx, measure ->
            measure.columns.forEachIndexed { colIdx, column ->
                Column {
                    // Uses the same 1-based numbering as the label column, so row N of every
                    // column lines up with label N.
                    for (stringIdx in 1..stringCount) {
                        // A fresh position is built for each cell. The highlight below relies on
                        // TabCellPosition equality matching this against the stored selectedCell.
                        val position = TabCellPosition(
                            sectionIndex = sectionIndex,
                            blockIndex   = blockIndex,
                            measureIndex = measureIdx,
                            columnIndex  = colIdx,
                            stringNum    = stringIdx,
                        )
                        // Looks up the note by its 1-based string number. A null result is drawn
                        // as "-" and counts as an empty cell.
                        val note = column.notes[stringIdx]
                        val isSelected = selectedCell == position
                        // A selected cell gets a 2dp primary border; every other cell gets a 1dp
                        // outline. A tap always reports the cell. A long press is passed on only
                        // when this cell held a note at composition time, so long-pressing an
                        // empty cell does nothing.
                        Box(
                            modifier = Modifier
                                .size(cellSize)
                                .border(
                                    width = if (isSelected) 2.dp else 1.dp,
                                    color = if (isSelected) primary else outline,
                                )
                                .combinedClickable(
                                    onClick = { onCellSelected(position) },
                                    onLongClick = { if (note != null) onLongPressCell(position) },
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = if (note != null) {
                                    // When there is no technique, or symbol gives null, orEmpty
                                    // makes the prefix empty. So fret 5 with no technique shows
                                    // "5", and with a technique its symbol comes right before the
                                    // 5.
                                    val prefix = note.technique
                                        ?.symbol()
                                        .orEmpty()
                                    "$prefix${note.fret}"
                                } else "-",
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }

            // Measure separator + add-column button
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(cellSize * stringCount)
                    .border(1.dp, outline),
            )
            // Each measure ends with a separator followed by this button. The button passes the
            // index of the measure it follows.
            IconButton(
                onClick = { onAddColumn(measureIdx) },
                modifier = Modifier.size(cellSize),
            ) { Icon(Icons.Default.Add, contentDescription = null) }
        }
    }
}

/**
 * The opt-in is needed for ModalBottomSheet and rememberModalBottomSheetState.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TabSectionEditor(
    ready: StudioState.Ready,
    viewModel: StudioViewModel,
    sectionIndex: Int,
) {
    // Only the first track is edited. If there are no tracks, or sectionIndex is out of range,
    // section is null and the placeholder below is shown.
    val section = ready.document.tracks.firstOrNull()
        ?.sections?.getOrNull(sectionIndex)

    // Fret-entry dialog state
    var pendingCell by remember { mutableStateOf<TabCellPosition?>(null) }
    // Every close path and every new tap reset this to empty, so the previous entry never carries
    // over into the next dialog.
    var fretInput   by remember { mutableStateOf("") }

    // Technique bottom sheet state
    var techniqueCell by remember { mutableStateOf<TabCellPosition?>(null) }
    // Passing false lets the sheet rest half-expanded.
    val techniqueSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)

    // Fret dialog
    val activePendingCell = pendingCell
    // Copying into a local val gives the lambdas below a fixed non-null cell. The delegated var
    // cannot be smart-cast, and it is changed inside these lambdas.
    if (activePendingCell != null) {
        // The text field keeps only digits and at most two of them. Empty input turns toIntOrNull
        // into null, which is not in the range, so OK starts out disabled.
        AlertDialog(
            onDismissRequest = { pendingCell = null; fretInput = "" },
            confirmButton = {
                TextButton(
                    onClick = {
                        val fret = fretInput.toIntOrNull()
                        if (fret != null && fret in 0..24) {
                            // Values 25 to 99 can still be typed. Both this check and the enabled
                            // flag reject them; typing "30", for example, leaves OK disabled and
                            // tapping it commits nothing.
                            viewModel.setFret(activePendingCell, fret)
                            // Clearing pendingCell removes the dialog on the next recomposition.
                            pendingCell = null
                            fretInput   = ""
                        }
                    },
                    enabled = fretInput.toIntOrNull() in 0..24,
                ) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    pendingCell = null
                    fretInput   = ""
                }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text("Fret") },
            text  = {
                OutlinedTextField(
                    value = fretInput,
                    onValueChange = { s -> fretInput = s.filter { it.isDigit() }.take(2) },
                    label = { Text("Fret (0–24)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            },
        )
    }

    // Technique bottom sheet
    val activeTechCell = techniqueCell
    // Uses the same pattern of copying to a local val as the fret dialog, here for the cell whose
    // technique is being set.
    if (activeTechCell != null) {
        ModalBottomSheet(
            onDismissRequest = { techniqueCell = null },
            sheetState = techniqueSheetState,
        ) {
            // Extra bottom padding keeps the last option clear of the sheet's bottom edge.
            Column(modifier = Modifier.padding(bottom = 32.dp)) {
                Text(
                    stringResource(R.string.studio_assign_technique),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Each option applies its technique, or clears it with null, to the captured cell.
                // It then closes the sheet by resetting techniqueCell.
                for ((tech, label) in techniqueOptions()) {
                    ListItem(
                        headlineContent = { Text(label) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onClick = {
                                    viewModel.setTechnique(activeTechCell, tech)
                                    techniqueCell = null
                                },
                            ),
                    )
                }
            }
        }
    }

    // The dialog and sheet are composed above this check, so they are still emitted even when
    // there is no section.
    if (section == null) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) { Text(stringResource(R.string.studio_no_section_selected)) }
        return
    }

    // This filtered list is used only to test for emptiness. Rendering walks section.blocks so
    // that the indices stay correct.
    val tabBlocks = section.blocks.filterIsInstance<GfrContentBlock.TabLine>()

    Column(modifier = Modifier.fillMaxWidth()) {
        if (tabBlocks.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // This button appears only when the section has no tab blocks at all. After that,
                // new content is added by measure and by column.
                Button(onClick = { viewModel.addTabBlock(sectionIndex) }) {
                    Text("Add tab block")
                }
            }
        } else {
            // Iterate over section.blocks rather than tabBlocks so that blockIdx is the block's
            // position in the whole section, counting non-tab blocks too. TabCellPosition and
            // addMeasure and addColumn expect that index.
            section.blocks.forEachIndexed { blockIdx, blk ->
                if (blk !is GfrContentBlock.TabLine) return@forEachIndexed
                // A tap both selects the cell in the view model and opens the fret dialog with an
                // empty field, even when the cell already has a fret. A long press only opens the
                // technique sheet; it does not change the selection.
                TabGridEditor(
                    block          = blk,
                    stringCount    = ready.tabStringCount,
                    selectedCell   = ready.selectedCell,
                    blockIndex     = blockIdx,
                    sectionIndex   = sectionIndex,
                    onCellSelected = { pos ->
                        viewModel.selectCell(pos)
                        pendingCell = pos
                        fretInput   = ""
                    },
                    onLongPressCell = { pos ->
                        techniqueCell = pos
                    },
                    onAddColumn = { measureIdx -> viewModel.addColumn(sectionIndex, blockIdx, measureIdx) },
                    modifier    = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                )
                // Each tab block gets its own row, placed under its grid, for adding a measure.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // blockIdx is the position within the whole section, the same index the grid's
                    // cell positions use.
                    TextButton(onClick = { viewModel.addMeasure(sectionIndex, blockIdx) }) {
                        Text("Add measure")
                    }
                }
            }
        }
    }
}
