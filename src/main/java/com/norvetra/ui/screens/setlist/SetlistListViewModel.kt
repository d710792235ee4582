/*
 * Holds the state of the setlist list screen: a live list of setlist summaries, plus values for
 * the create dialog, the export share intent, and the import preview and error. Create, delete and
 * duplicate go through the repository. Export reads the setlist, its song refs and its songs from
 * the DAOs and passes them to the exporter. Import takes two steps: importSetlist parses the file
 * into a preview, and confirmImport commits that stored preview. The screen resets the share
 * intent and the import error through the clear methods once it has used them.
 */
package com.norvetra.ui.screens.setlist

import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.norvetra.NorveTraApplication
import com.norvetra.data.local.dao.SetlistDao
import com.norvetra.data.local.dao.SongDao
import com.norvetra.data.repository.SetlistRepository
import com.norvetra.data.repository.SetlistSummary
import com.norvetra.data.transfer.ImportPreview
import com.norvetra.data.transfer.SetlistExporter
import com.norvetra.data.transfer.SetlistImporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

class SetlistListViewModel(
    private val setlistRepository: SetlistRepository,
    private val setlistDao: SetlistDao,
    private val songDao: SongDao,
    private val setlistExporter: SetlistExporter,
    private val setlistImporter: SetlistImporter
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the upstream collected for five seconds after the last collector
     * leaves, so a short gap such as a configuration change does not restart it. An empty list is
     * shown until the first emission.
     */
    val allSetlistSummaries: StateFlow<List<SetlistSummary>> = setlistRepository.allSetlistSummaries
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _showCreateDialog = MutableStateFlow(false)
    val showCreateDialog: StateFlow<Boolean> = _showCreateDialog.asStateFlow()

    private val _shareIntent = MutableStateFlow<android.content.Intent?>(null)
    val shareIntent: StateFlow<android.content.Intent?> = _shareIntent.asStateFlow()

    private val _importPreview = MutableStateFlow<ImportPreview?>(null)
    val importPreview: StateFlow<ImportPreview?> = _importPreview.asStateFlow()

    private val _importError = MutableStateFlow<String?>(null)
    val importError: StateFlow<String?> = _importError.asStateFlow()

    fun createSetlist(name: String, description: String? = null) {
        viewModelScope.launch {
            setlistRepository.createSetlist(name, description)
            // The dialog closes only after createSetlist returns; if that call throws, the dialog
            // stays open.
            _showCreateDialog.value = false
        }
    }

    fun deleteSetlist(setlistId: String) {
        viewModelScope.launch {
            setlistRepository.deleteSetlist(setlistId)
        }
    }

    fun duplicateSetlist(setlistId: String) {
        viewModelScope.launch {
            setlistRepository.duplicateSetlist(setlistId)
        }
    }

    fun showCreateDialog() { _showCreateDialog.value = true }
    fun dismissCreateDialog() { _showCreateDialog.value = false }

    fun exportSetlist(setlistId: String) {
        // Runs on the IO dispatcher because the DAO calls below are plain blocking calls.
        viewModelScope.launch(Dispatchers.IO) {
            // An unknown id ends the job without producing an intent.
            val setlist = setlistDao.getSetlistById(setlistId) ?: return@launch
            val refs = setlistDao.getSongRefsForSetlist(setlistId)
            // Songs that no longer exist are left out of the export
            val songs = refs.mapNotNull { songDao.getSongByIdSync(it.songId) }
            // The intent stays in the flow until clearShareIntent sets it back to null.
            _shareIntent.value = setlistExporter.buildShareIntent(setlist, refs, songs)
        }
    }

    fun clearShareIntent() { _shareIntent.value = null }

    fun importSetlist(uri: Uri, contentResolver: ContentResolver) {
        viewModelScope.launch {
            // On success the preview is stored for confirmImport. On failure the exception message
            // is shown, or the fixed fallback text when the message is null.
            setlistImporter.parseAndMatch(uri, contentResolver)
                .onSuccess { _importPreview.value = it }
                .onFailure { _importError.value = it.message ?: "Import mislukt" }
        }
    }

    fun confirmImport() {
        // The preview is read before launching, so it is still committed even if it is dismissed
        // while the commit runs. With no preview, the call does nothing.
        val preview = _importPreview.value ?: return
        viewModelScope.launch {
            setlistImporter.commitImport(preview)
            // The preview is cleared only after commitImport returns; a commit that throws leaves
            // it in place.
            _importPreview.value = null
        }
    }

    fun dismissImportPreview() { _importPreview.value = null }
    fun clearImportError() { _importError.value = null }

    companion object {
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // Throws ClassCastException if the application is not a NorveTraApplication.
                val app = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                    as NorveTraApplication
                // Each call to create builds a new exporter and importer around the database DAOs,
                // while the repository is shared from the application.
                val setlistDao = app.database.setlistDao()
                val songDao = app.database.songDao()
                val setlistExporter = SetlistExporter(app.applicationContext)
                val setlistImporter = SetlistImporter(songDao, setlistDao)
                return SetlistListViewModel(
                    setlistRepository = app.setlistRepository,
                    setlistDao = setlistDao,
                    songDao = songDao,
                    setlistExporter = setlistExporter,
                    setlistImporter = setlistImporter
                ) as T
            }
        }
    }
}
