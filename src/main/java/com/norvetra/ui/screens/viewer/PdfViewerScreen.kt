/*
 * Shows a PDF song page by page with annotations drawn over the page image. PdfViewerScreen loads
 * the song into the shared view model and passes the Ready state to PdfPages. PdfPages opens a
 * PdfRenderer for the file and renders the current page to a bitmap on an IO thread. It then
 * layers DrawingOverlay on top, with the tool, colour and saved annotations taken from the view
 * model. The rendering coroutine and the disposal callback both lock on the renderer, so a page
 * render and the close never overlap. ViewerScaffold and ViewerMessage also frame the ChordPro
 * viewer.
 */
package com.norvetra.ui.screens.viewer

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvetra.R
import com.norvetra.ui.screens.settings.BackNavigationIcon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pages are rendered at twice their size in points. */
private const val PAGE_SCALE = 2

/**
 * The edit button shows or hides the annotation toolbar, which is also what lets strokes be drawn.
 */
@Composable
fun PdfViewerScreen(
    songId: String,
    onNavigateBack: () -> Unit,
    viewModel: PdfViewerViewModel = viewModel(factory = PdfViewerViewModel.Factory),
) {
    // The song is loaded once per songId; the Ready state it produces supplies the uri and the
    // song id used below.
    LaunchedEffect(songId) { viewModel.loadSong(songId) }
    val state by viewModel.viewerState.collectAsState()
    ViewerScaffold(
        state = state,
        onNavigateBack = onNavigateBack,
        onFileGranted = viewModel::grantFile,
        actions = {
            IconButton(onClick = viewModel::toggleToolbar) {
                Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.viewer_annotations))
            }
        },
    ) { ready -> PdfPages(ready, viewModel, onNavigateBack) }
}

@Composable
private fun PdfPages(ready: ViewerState.Ready, viewModel: PdfViewerViewModel, onNavigateBack: () -> Unit) {
    // If the file cannot be opened, the error is shown and the function returns early. getOrElse
    // is inline, so return exits PdfPages itself and nothing below runs.
    val pdf = rememberPdfRenderer(ready.uri).getOrElse {
        ViewerMessage(stringResource(R.string.viewer_error), it.message, onNavigateBack)
        return
    }
    // rememberSaveable keeps the page index across rotation and process recreation. Keying it on
    // the song id makes another song start at page 0.
    var page by rememberSaveable(ready.song.id) { mutableIntStateOf(0) }
    // The page's annotations are reloaded whenever the page changes.
    LaunchedEffect(ready.song.id, page) { viewModel.setCurrentPage(page) }
    // bitmap is null only before the first render. After that, a page change keeps the old page
    // visible until the new bitmap arrives.
    val bitmap = rememberPdfPage(pdf, page)
    val showToolbar by viewModel.showToolbar.collectAsState()
    val tool by viewModel.currentTool.collectAsState()
    val color by viewModel.currentColor.collectAsState()
    val annotations by viewModel.annotations.collectAsState()
    Column(Modifier.fillMaxSize()) {
        if (showToolbar) {
            AnnotationToolbar(
                currentTool = tool,
                currentColor = color,
                onToolSelected = viewModel::setTool,
                onColorSelected = viewModel::setColor,
                onUndo = viewModel::undoLastAnnotation,
                onClearPage = viewModel::clearPageAnnotations,
                // With the palette shown the toolbar is wider than a phone: it scrolls.
                modifier = Modifier.horizontalScroll(rememberScrollState()),
            )
        }
        // weight(1f) gives the page all the height the toolbar and page bar leave free, and the
        // page is centred in it.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The inner box takes the bitmap's aspect ratio, so the image and the overlay share
            // the same bounds and strokes line up with the page. A 1224 by 1584 bitmap gives
            // 0.773.
            bitmap?.let { shown ->
                Box(Modifier.aspectRatio(shown.width.toFloat() / shown.height)) {
                    Image(shown.asImageBitmap(), stringResource(R.string.cd_pdf_page), Modifier.fillMaxSize())
                    DrawingOverlay(
                        // With the toolbar hidden no tool draws on the page.
                        currentTool = if (showToolbar) tool else AnnotationTool.NONE,
                        currentColor = color,
                        savedAnnotations = annotations,
                        onStrokeFinished = viewModel::saveStroke,
                        onEraseAt = viewModel::eraseAt,
                    )
                }
            }
        }
        // Setting page recomposes with the new index. That re-renders the bitmap and, through the
        // effect above, reloads that page's annotations.
        PdfPageBar(page, pdf.pageCount) { page = it }
    }
}

/** The PDF at [uri], open while it is shown; file:// and content:// both open through the content resolver. */
@Composable
internal fun rememberPdfRenderer(uri: Uri): Result<PdfRenderer> {
    // Keyed on uri: the same uri reuses one renderer across recompositions, and a new uri opens a
    // new one.
    val context = LocalContext.current
    val renderer = remember(uri) {
        // A null descriptor, or a file PdfRenderer cannot read, throws inside runCatching and
        // comes back as a failed Result.
        runCatching { PdfRenderer(requireNotNull(context.contentResolver.openFileDescriptor(uri, "r"))) }
    }
    // Closing takes the renderer's lock, so a page being rendered is finished and closed before
    // the document closes. A failed Result has nothing to close.
    DisposableEffect(renderer) { onDispose { renderer.getOrNull()?.let { synchronized(it) { it.close() } } } }
    return renderer
}

/** Page [page] of [pdf] on white, rendered off the main thread; null until it is ready. */
@Composable
internal fun rememberPdfPage(pdf: PdfRenderer, page: Int): Bitmap? {
    // produceState keeps its value when pdf or page changes, so the previous bitmap stays shown
    // until the new render replaces it.
    val bitmap by produceState<Bitmap?>(null, pdf, page) {
        value = withContext(Dispatchers.IO) {
            // The renderer holds one open page at a time.
            synchronized(pdf) {
                pdf.openPage(page).use {
                    // The bitmap size is the page size in points times PAGE_SCALE. A 612 by 792
                    // page becomes 1224 by 1584 pixels, about 7.8 MB at 4 bytes per ARGB_8888
                    // pixel.
                    Bitmap.createBitmap(it.width * PAGE_SCALE, it.height * PAGE_SCALE, Bitmap.Config.ARGB_8888).apply {
                        // The bitmap is filled white first, so areas the page leaves unpainted are
                        // white rather than transparent.
                        eraseColor(android.graphics.Color.WHITE)
                        // With a null clip and transform, render scales the page to fill the whole
                        // bitmap.
                        it.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }
    }
    return bitmap
}

/** Previous / next page arrows around "n / m". */
@Composable
internal fun PdfPageBar(page: Int, pageCount: Int, onPage: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), Arrangement.Center, Alignment.CenterVertically) {
        IconButton(onClick = { onPage(page - 1) }, enabled = page > 0) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, stringResource(R.string.viewer_page_prev))
        }
        Text("${page + 1} / $pageCount")
        IconButton(onClick = { onPage(page + 1) }, enabled = page < pageCount - 1) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, stringResource(R.string.viewer_page_next))
        }
    }
}

/** The PDF and ChordPro viewers' frame: title bar, and the loading, error and revoked states. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ViewerScaffold(
    state: ViewerState,
    onNavigateBack: () -> Unit,
    onFileGranted: (songId: String, uri: Uri) -> Unit,
    actions: @Composable RowScope.() -> Unit,
    content: @Composable (ViewerState.Ready) -> Unit,
) {
    // A picked file is passed on only while the state is PermissionRevoked, together with that
    // state's song id. A cancelled picker returns a null uri and does nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val revoked = state as? ViewerState.PermissionRevoked
        if (uri != null && revoked != null) onFileGranted(revoked.songId, uri)
    }
    // The title stays empty, and the caller's actions stay hidden, until the state is Ready.
    // Transpose and annotation buttons therefore cannot act before a song has loaded.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text((state as? ViewerState.Ready)?.song?.title ?: "") },
                navigationIcon = { BackNavigationIcon(onNavigateBack) },
                actions = { if (state is ViewerState.Ready) actions() },
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // Everything except Ready is handled here, so the content lambda only ever receives a
            // Ready state.
            when (state) {
                is ViewerState.Loading -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    Text(stringResource(R.string.viewer_loading))
                }
                is ViewerState.Error -> ViewerMessage(stringResource(R.string.viewer_error), state.message, onNavigateBack)
                is ViewerState.PermissionRevoked -> ViewerMessage(
                    stringResource(R.string.viewer_file_inaccessible),
                    stringResource(R.string.viewer_permission_revoked),
                    onNavigateBack,
                ) {
                    // The picker accepts any MIME type; the chosen uri goes to onFileGranted.
                    Button(onClick = { picker.launch(arrayOf("*/*")) }) { Text(stringResource(R.string.permission_grant)) }
                }
                is ViewerState.Ready -> content(state)
            }
        }
    }
}

/**
 * A null detail leaves out the error line. action goes between the detail and the back button, and
 * the back button always shows.
 */
@Composable
internal fun ViewerMessage(title: String, detail: String?, onNavigateBack: () -> Unit, action: @Composable () -> Unit = {}) {
    Column(Modifier.padding(16.dp), Arrangement.spacedBy(8.dp), Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        detail?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        action()
        TextButton(onClick = onNavigateBack) { Text(stringResource(R.string.viewer_back_to_library)) }
    }
}
