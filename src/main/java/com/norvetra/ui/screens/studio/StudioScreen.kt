/*
 * Builds the song editor in Compose on top of StudioViewModel, whose uiState moves through
 * Loading, Error and Ready. Edits go to view-model methods, and the screen redraws from whichever
 * Ready state follows. The composables themselves hold only dialog flags and the section field's
 * editing state. StudioScreen guards leaving with an unsaved-changes dialog while Ready.isDirty is
 * set. StudioEditor lays out the details, transposition, instrument, section navigation and the
 * current section. SectionTextField keeps a local text field and the stored section text in step
 * in both directions. Both the editor and the Preview tab work on the first track of the document
 * only.
 */
package com.norvetra.ui.screens.studio

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvetra.R
import com.norvetra.data.format.GfrContentBlock
import com.norvetra.data.format.SectionType
import com.norvetra.ui.screens.settings.BackNavigationIcon
import com.norvetra.ui.screens.viewer.GfrSectionHeader
import com.norvetra.ui.screens.viewer.GfrTrackContent
import com.norvetra.util.ChordProParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The chords that [ChordHighlightTransformation] styles: bracket groups, as ChordPro writes them. */
internal val chordRegex = ChordProParser.chordRegex

/**
 * The section kinds the add-section dialog lists, top to bottom in this order.
 */
private val sectionTypes = listOf(
    SectionType.Intro, SectionType.Verse, SectionType.PreChorus, SectionType.Chorus,
    SectionType.Bridge, SectionType.Solo, SectionType.Interlude, SectionType.Outro,
)

/** The GFR song editor: an Edit tab for the song's details and sections, and a Preview tab. */
@Composable
fun StudioScreen(
    songId: String,
    onBack: () -> Unit,
    viewModel: StudioViewModel = viewModel(key = songId, factory = StudioViewModel.Factory),
) {
    val state by viewModel.uiState.collectAsState()
    // ready is null while loading or after an error. That disables undo, redo and save and makes
    // the title fall back to the no-title string.
    val ready = state as? StudioState.Ready
    val scope = rememberCoroutineScope()
    var askUnsaved by remember { mutableStateOf(false) }
    // The top-bar arrow goes through leave and system back goes through BackHandler, so both check
    // for unsaved changes. BackHandler is enabled only while the state is dirty, so on a clean
    // screen system back passes on to normal navigation.
    val leave = { if (ready?.isDirty == true) askUnsaved = true else onBack() }
    BackHandler(enabled = ready?.isDirty == true) { askUnsaved = true }

    // The dialog flag lives in this composition only. Dismissing the dialog clears it and stays on
    // the screen.
    if (askUnsaved) {
        AlertDialog(
            onDismissRequest = { askUnsaved = false },
            title = { Text(stringResource(R.string.studio_unsaved_title)) },
            text = { Text(stringResource(R.string.studio_unsaved_text)) },
            confirmButton = {
                TextButton(onClick = {
                    askUnsaved = false
                    viewModel.save()
                    // Leaves once the save has written the file (or failed).
                    scope.launch {
                        // first waits until the state is no longer a dirty Ready. Collecting a
                        // StateFlow begins with its current value, so a save that finished before
                        // this point lets it return at once. The coroutine belongs to
                        // rememberCoroutineScope and is cancelled if the screen leaves
                        // composition.
                        viewModel.uiState.first { it !is StudioState.Ready || !it.isDirty }
                        onBack()
                    }
                }) { Text(stringResource(R.string.save)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    askUnsaved = false
                    viewModel.discardChanges()
                    onBack()
                }) { Text(stringResource(R.string.discard)) }
            },
        )
    }

    // The undo and redo buttons follow Ready.canUndo and canRedo. Save is enabled for any Ready
    // state, dirty or not.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(ready?.document?.title?.ifBlank { null } ?: stringResource(R.string.studio_no_title)) },
                navigationIcon = { BackNavigationIcon(leave) },
                actions = {
                    IconButton(onClick = viewModel::undo, enabled = ready?.canUndo == true) {
                        Icon(Icons.AutoMirrored.Filled.Undo, stringResource(R.string.cd_undo))
                    }
                    IconButton(onClick = viewModel::redo, enabled = ready?.canRedo == true) {
                        Icon(Icons.AutoMirrored.Filled.Redo, stringResource(R.string.cd_redo))
                    }
                    IconButton(onClick = viewModel::save, enabled = ready != null) {
                        Icon(Icons.Default.Save, stringResource(R.string.save))
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // s is a local copy so that the Error and Ready branches can smart-cast it.
            when (val s = state) {
                StudioState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(32.dp))
                is StudioState.Error -> Text(s.message, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
                is StudioState.Ready -> {
                    // The selected index is activeTab.ordinal, and the tabs are drawn in
                    // StudioTab.entries order. Both come from the enum's declaration order, so the
                    // highlighted tab is the active one.
                    PrimaryTabRow(selectedTabIndex = s.activeTab.ordinal) {
                        StudioTab.entries.forEach { tab ->
                            Tab(
                                selected = s.activeTab == tab,
                                onClick = { viewModel.setActiveTab(tab) },
                                text = { Text(stringResource(if (tab == StudioTab.EDIT) R.string.studio_tab_edit else R.string.studio_tab_preview)) },
                            )
                        }
                    }
                    // In preview, a document with no tracks shows nothing. tabStringCount tells
                    // the track view how many strings each tab line has.
                    if (s.activeTab == StudioTab.EDIT) {
                        StudioEditor(s, viewModel)
                    } else {
                        // The document as the GFR viewer shows it.
                        s.document.tracks.firstOrNull()?.let { GfrTrackContent(it, s.tabStringCount) }
                    }
                }
            }
        }
    }
}

/**
 * Edits only the first track's sections. index is the view model's current section, and every
 * change to it goes back through setCurrentSectionIndex.
 */
@Composable
private fun StudioEditor(ready: StudioState.Ready, viewModel: StudioViewModel) {
    // doc is this composition's document. update's default arguments read it, so changing one
    // detail sends the other four unchanged as they stand in this Ready state.
    val doc = ready.document
    val sections = doc.tracks.firstOrNull()?.sections.orEmpty()
    val index = ready.currentSectionIndex
    // The picker flag is local state. It resets whenever the editor leaves composition, for
    // example when the Preview tab is chosen.
    var pickingSection by remember { mutableStateOf(false) }
    // Every detail field writes all five details at once.
    fun update(title: String = doc.title, artist: String? = doc.artist, key: String? = doc.key, bpm: Int? = doc.bpm, capo: Int? = doc.capo) =
        viewModel.updateMetadata(title, artist, key, bpm, capo)

    if (pickingSection) {
        AlertDialog(
            onDismissRequest = { pickingSection = false },
            title = { Text(stringResource(R.string.studio_section_picker_title)) },
            text = {
                Column {
                    sectionTypes.forEach { type ->
                        Box(Modifier.clickable {
                            // The new section is selected at sections.size, which is the count
                            // before the add. That is the index of a section appended at the end:
                            // with 3 sections, index 3 is selected.
                            pickingSection = false
                            viewModel.addSection(type)
                            viewModel.setCurrentSectionIndex(sections.size)
                        }) { GfrSectionHeader(type) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { pickingSection = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // The padding is applied after verticalScroll, so it scrolls with the content rather than
    // framing the viewport.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        DetailField(R.string.label_title, doc.title) { update(title = it) }
        // An emptied artist or key field is stored as null rather than as an empty string.
        DetailField(R.string.label_artist, doc.artist.orEmpty()) { update(artist = it.ifEmpty { null }) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DetailField(R.string.label_key, doc.key.orEmpty(), Modifier.weight(1f)) { update(key = it.ifEmpty { null }) }
            // bpm and capo are parsed with toIntOrNull. Because each field's value is rebuilt from
            // doc, "120" stores 120 and shows "120", while "12x" stores null and the field then
            // shows empty.
            DetailField(R.string.label_bpm, doc.bpm?.toString().orEmpty(), Modifier.weight(1f), number = true) { update(bpm = it.toIntOrNull()) }
            DetailField(R.string.label_capo, doc.capo?.toString().orEmpty(), Modifier.weight(1f), number = true) { update(capo = it.toIntOrNull()) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { viewModel.transpose(-1) }) { Icon(Icons.Default.Remove, stringResource(R.string.cd_down)) }
            // %+d always prints a sign: an offset of 2 reads "+2", -3 reads "-3" and 0 reads "+0".
            Text("%+d %s".format(ready.transposeOffset, stringResource(R.string.studio_halftones)))
            IconButton(onClick = { viewModel.transpose(1) }) { Icon(Icons.Default.Add, stringResource(R.string.cd_up)) }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), itemVerticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.studio_instrument_label))
            // The chips are marked from tabStringCount, not from a stored role name. A count of 6
            // marks guitar, 4 marks bass, and any other count leaves both unmarked.
            FilterChip(ready.tabStringCount == 6, { viewModel.setTrackRole("guitar") }, { Text(stringResource(R.string.studio_guitar_6)) })
            FilterChip(ready.tabStringCount == 4, { viewModel.setTrackRole("bass") }, { Text(stringResource(R.string.studio_bass_4)) })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Previous is enabled for index > 0 and next for index < size - 1. With no sections
            // both conditions fail, because size - 1 is -1.
            IconButton(onClick = { viewModel.setCurrentSectionIndex(index - 1) }, enabled = index > 0) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, stringResource(R.string.cd_previous))
            }
            // The counter is 1-based: index 0 of 4 sections reads "1 / 4".
            Text(if (sections.isEmpty()) "0 / 0" else "${index + 1} / ${sections.size}")
            IconButton(onClick = { viewModel.setCurrentSectionIndex(index + 1) }, enabled = index < sections.size - 1) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, stringResource(R.string.cd_next))
            }
            // Removes the section at the current index and is disabled when there is none.
            IconButton(onClick = { viewModel.removeSection(index) }, enabled = sections.isNotEmpty()) {
                Icon(Icons.Default.Delete, stringResource(R.string.studio_remove_section))
            }
            IconButton(onClick = { pickingSection = true }) { Icon(Icons.Default.Add, stringResource(R.string.studio_add_section)) }
        }
        if (sections.isEmpty()) Text(stringResource(R.string.studio_no_content))
        // getOrNull shows no section, instead of throwing, when index is outside the list.
        sections.getOrNull(index)?.let { section ->
            GfrSectionHeader(section.type)
            // A section with tab lines keeps its blocks (its text is not applied), so it gets the grid only.
            if (section.blocks.none { it is GfrContentBlock.TabLine }) {
                // A section with no entry in sectionTexts is edited as empty text.
                SectionTextField(section.id, ready.sectionTexts[section.id].orEmpty(), viewModel)
            }
            // Every shown section gets the tab grid, whether or not it also has the text field.
            TabSectionEditor(ready, viewModel, index)
        }
    }
}

/**
 * number changes only the keyboard shown. The text is passed to onChange exactly as typed, and
 * parsing is left to the caller.
 */
@Composable
private fun DetailField(label: Int, value: String, modifier: Modifier = Modifier, number: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text),
    )
}

/** A section's chords and lyrics as bracket text ("[G]Hello [C]world"), chords highlighted. */
@Composable
private fun SectionTextField(sectionId: String, text: String, viewModel: StudioViewModel) {
    // Keyed on sectionId, so moving to another section creates a fresh field seeded with that
    // section's text. Within one section the field, with its cursor and selection, survives
    // recomposition.
    val field = remember(sectionId) { TextFieldState(text) }
    // Text set by transpose, undo or redo reaches the field; typed text reaches the view model.
    LaunchedEffect(text) { if (field.text.toString() != text) field.setTextAndPlaceCursorAtEnd(text) }
    // snapshotFlow emits the field's text on collection and after every change. The text is
    // compared with the value in uiState at that moment, not with the text parameter. As a result,
    // text just pushed in by the effect above equals the stored text and is not sent back as an
    // edit.
    LaunchedEffect(field) {
        snapshotFlow { field.text.toString() }.collect { typed ->
            val stored = (viewModel.uiState.value as? StudioState.Ready)?.sectionTexts?.get(sectionId).orEmpty()
            if (typed != stored) viewModel.onSectionTextChanged(sectionId, typed)
        }
    }
    // The output transformation only styles what is displayed; the field's text and what reaches
    // the view model are unchanged.
    OutlinedTextField(
        state = field,
        modifier = Modifier.fillMaxWidth(),
        outputTransformation = ChordHighlightTransformation(MaterialTheme.colorScheme.primary),
    )
}
