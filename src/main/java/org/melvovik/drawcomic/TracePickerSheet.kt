/*
 * Shows the trace picker sheet and the helpers it shares with the library browser. The catalog is
 * a disk copy that appears at once, replaced by a remote load that reruns whenever the refresh
 * counter changes. The picker's place (pane, parent library, topic, series) is held in one
 * CatalogSelection state; tracePickerSelect updates and saves it together, and goBack walks it up
 * one level. A chip row switches panes: the workspace pane lays templates out through PickerGrid,
 * and library panes pass the shared states and the same pick callback to TraceLibraryBrowser.
 * TracePickerCard and the traceCard modifier draw a single template card.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melvovik.drawcomic.data.TraceCatalogLoadResult
import org.melvovik.drawcomic.data.TraceCatalogRepository
import org.melvovik.drawcomic.data.TraceImageSize
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate

/**
 * The trace picker: the workspace catalog's templates and the trace and document libraries, one
 * pane at a time, over the canvas. A free template (or any, once Pro is unlocked) goes to
 * onTemplateSelected with the configuration it came from; a locked one calls onLocked. While the
 * configuration allows it, "Album" picks a device image, which goes to onImageSelected.
 */
@Composable
internal fun TracePickerSheet(
    selectedTemplateId: String?,
    isProUnlocked: Boolean,
    onTemplateSelected: (TraceTemplate, TraceDrawingKitConfiguration, Bitmap?) -> Unit,
    onLocked: () -> Unit,
    onDismiss: () -> Unit,
    onImageSelected: (Uri) -> Unit,
) {
    val context = LocalContext.current
    // The launcher passes null when the user backs out of the system picker, so only a chosen Uri
    // reaches onImageSelected.
    val album = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(onImageSelected) }
    // Remembered without keys, so one repository serves the whole life of this composable; it is
    // built on the application context rather than the activity's.
    val repository = remember { TraceCatalogRepository(context.applicationContext) }
    // Bumped by the refresh menu item and passed to TraceLibraryBrowser; because it is a key of
    // produceState, each bump starts a new remote load.
    val refresh = remember { mutableIntStateOf(0) }
    // Saved across recreation by rememberSaveable, unlike refresh; it is only toggled here and
    // handed on to TraceLibraryBrowser.
    val autoRefresh = rememberSaveable { mutableStateOf(true) }
    // The disk copy shows at once; the remote load replaces it (null while it runs).
    val cached = remember { loadCachedCatalogResult(repository) }
    // Each change of refresh.intValue starts loadCatalogResult again with the same repository.
    val remote by produceState<TraceCatalogLoadResult?>(null, refresh.intValue) { value = loadCatalogResult(repository) }
    // Once the remote result arrives it wins, so the configuration, templates and library lists
    // can all change under an open sheet.
    val catalog = remote ?: cached
    val configuration = catalog.configuration
    // Loaded once from storage; topicId and seriesId are copied into their own states so
    // TraceLibraryBrowser can change them directly.
    val selection = remember { mutableStateOf(CatalogSelection.load(context)) }
    val topicId = remember { mutableStateOf(selection.value.topicId) }
    val seriesId = remember { mutableStateOf(selection.value.seriesId) }
    // A saved pane that no longer exists falls back to the first one there is.
    val pane = TracePickerPaneKey.resolveInitial(
        selection.value.pane.substringBefore(':'),
        selection.value.parentId,
        configuration.isWorkspaceCatalogEnabled(),
        catalog.traceLibraries,
        catalog.documentLibraries,
    )
    // Copies topic and series back into the selection and saves it whenever either changes; it
    // also runs on first composition, writing back the loaded values.
    LaunchedEffect(topicId.value, seriesId.value) {
        context.tracePickerSelect(selection, selection.value.copy(topicId = topicId.value, seriesId = seriesId.value))
    }
    // Computed once and passed to every localizedTitle call and to the library browser.
    val locales = remember { TraceDrawingKitConfiguration.localeCandidates(context) }
    // Shared by the workspace grid and the library browser. A template that is not free while Pro
    // is locked only calls onLocked and saves nothing. Otherwise the session records the pane kind
    // (the part before ':', so a pane "x:lib1" saves "x"), the parent library id, the category and
    // the template id before onTemplateSelected runs.
    val pick = { template: TraceTemplate, from: TraceDrawingKitConfiguration, bitmap: Bitmap? ->
        if (!template.isFree && !isProUnlocked) {
            onLocked()
        } else {
            TracePickerSessionStorage.save(
                context,
                pane.substringBefore(':'),
                selection.value.parentId,
                template.category,
                template.id,
            )
            onTemplateSelected(template, from, bitmap)
        }
    }
    FullScreenSheet(configuration.resolvedTracePickerTitle(context), onDismiss) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Clearing topic and series first makes a newly opened library start at its
                    // top level; the new selection carries only the pane key and the library id.
                    fun open(key: String, libraryId: String?) {
                        topicId.value = null
                        seriesId.value = null
                        context.tracePickerSelect(selection, CatalogSelection(key, libraryId))
                    }
                    // The workspace chip exists only while the configuration enables the workspace
                    // catalog.
                    if (configuration.isWorkspaceCatalogEnabled()) {
                        FilterChip(
                            selected = pane == TracePickerPaneKey.Workspace,
                            onClick = { open(TracePickerPaneKey.Workspace, null) },
                            label = { Text(configuration.resolvedTracePickerTitle(context)) },
                        )
                    }
                    // The album chip is never shown selected: it launches the system photo picker,
                    // limited to images, instead of switching panes.
                    if (configuration.allowsImportedPhoto) {
                        FilterChip(
                            selected = false,
                            onClick = { album.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                            label = { Text(stringResource(R.string.trace_picker_album)) },
                        )
                    }
                    // One chip per library; its pane key is derived from the library id, and open
                    // stores that id as the parent.
                    catalog.traceLibraries.forEach { library ->
                        val key = TracePickerPaneKey.traceLibrary(library.id)
                        FilterChip(
                            selected = pane == key,
                            onClick = { open(key, library.id) },
                            label = { Text(library.localizedTitle(stringResource(R.string.trace_library_title), locales)) },
                        )
                    }
                    catalog.documentLibraries.forEach { library ->
                        val key = TracePickerPaneKey.documentLibrary(library.id)
                        FilterChip(
                            selected = pane == key,
                            onClick = { open(key, library.id) },
                            label = { Text(library.localizedTitle(stringResource(R.string.document_library_title), locales)) },
                        )
                    }
                }
                // Menu visibility is plain remembered state, so it is not restored after
                // recreation.
                var menu by remember { mutableStateOf(false) }
                Box {
                    IconButton(onClick = { menu = true }) {
                        Icon(imageVector = Icons.Outlined.MoreHoriz, contentDescription =
                            stringResource(R.string.tool_settings))
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Closes the menu and increments refresh, which restarts the remote load.
                        DropdownMenuItem(
                            text = {
                                Text(text = stringResource(R.string.trace_library_refresh_now))
                            },
                            onClick = { menu = false; refresh.intValue++ },
                        )
                        // Leaves the menu open so the checkbox visibly flips; the checkbox has no
                        // change handler, so only the row click toggles.
                        DropdownMenuItem(
                            text = {
                                Text(text = stringResource(R.string.trace_library_auto_refresh))
                            },
                            onClick = { autoRefresh.value = !autoRefresh.value },
                            trailingIcon = { Checkbox(autoRefresh.value, null) },
                        )
                    }
                }
            }
            // weight(1f) gives the pane all the height left under the chip row.
            Column(Modifier.weight(1f)) {
                if (pane == TracePickerPaneKey.Workspace) {
                    val templates = catalog.templates
                    // Keyed on the list, so images are preloaded again when the remote catalog
                    // replaces the cached one.
                    LaunchedEffect(templates) { preloadTraceImages(templates, context, configuration) }
                    if (templates.isEmpty()) {
                        // Loading shows while the remote load has not yet produced a result; after
                        // that an empty list shows the empty message. The grid below still
                        // composes with no items.
                        PickerMessage(if (remote == null) R.string.trace_picker_loading else R.string.trace_picker_empty)
                    }
                    // Remembered until the configuration or the Pro state changes, so each
                    // selection is reported with the configuration its templates came from.
                    val onSelect = remember(configuration, isProUnlocked) { { template: TraceTemplate, bitmap: Bitmap? -> pick(template, configuration, bitmap) } }
                    // The 150 dp thumbnail height equals PickerGrid's minimum column width.
                    val content = TracePickerSheetItemContent(
                        templates, configuration, selectedTemplateId, isProUnlocked, 150.dp, context, onSelect, selection,
                    )
                    PickerGrid {
                        // Items are keyed by template id so each keeps its state when the catalog
                        // is replaced; duplicate ids would make the lazy grid throw.
                        items(templates.size, key = { templates[it].id }) { index -> with(content) { invoke(index) } }
                    }
                } else {
                    // A pane starting with the document library kind browses documents; any other
                    // non-workspace pane browses trace libraries.
                    val isDocuments = pane.startsWith(TracePickerPaneKind.DocumentLibrary)
                    // first throws NoSuchElementException when no library id ends the pane key, so
                    // the pane must name a library in the current catalog.
                    val library = (if (isDocuments) catalog.documentLibraries else catalog.traceLibraries)
                        .first { pane.endsWith(":${it.id}") }
                    // The browser gets the same shared states and refresh counter, and pick as its
                    // selection callback, so locking and session saving behave as in the workspace
                    // pane.
                    TraceLibraryBrowser(
                        root = configuration,
                        library = library,
                        isDocuments = isDocuments,
                        pane = pane,
                        selection = selection,
                        topicId = topicId,
                        seriesId = seriesId,
                        refresh = refresh,
                        autoRefresh = autoRefresh,
                        locales = locales,
                        selectedTemplateId = selectedTemplateId,
                        isProUnlocked = isProUnlocked,
                        onTemplateSelected = pick,
                        onLocked = onLocked,
                        onDismiss = onDismiss,
                    )
                }
            }
        }
    }
}

/**
 * Sets the picker's place and keeps it for the next time the picker opens.
 */
internal fun Context.tracePickerSelect(selection: MutableState<CatalogSelection>, catalogSelection: CatalogSelection) {
    // The state and its saved copy are always written together, so the next opening restores the
    // same place.
    selection.value = catalogSelection
    catalogSelection.save(this)
}

/**
 * One level up: from a series to its catalog, from a topic to the topics; at the top the picker
 * closes.
 */
internal fun goBack(onDismiss: () -> Unit, seriesId: MutableState<String?>, topicId: MutableState<String?>) {
    // With series "s1" and topic "t1" set, the first call clears only the series, the second
    // clears the topic and the third dismisses.
    when {
        seriesId.value != null -> seriesId.value = null
        topicId.value != null -> topicId.value = null
        else -> onDismiss()
    }
}

/**
 * text is a string resource id, not the text itself.
 */
@Composable
internal fun PickerMessage(text: Int) {
    Text(stringResource(text), Modifier.fillMaxWidth().padding(24.dp), style = MaterialTheme.typography.bodyMedium)
}

@Composable
internal fun PickerGrid(content: androidx.compose.foundation.lazy.grid.LazyGridScope.() -> Unit) {
    // Adaptive(150.dp) fits as many columns of at least 150 dp as the width allows: 360 dp minus
    // 32 dp padding leaves 328 dp, enough for two columns (312 dp with the gap) but not three (474
    // dp).
    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * A template's card: its thumbnail (blurred and badged while locked) and its title.
 */
@Composable
internal fun TracePickerCard(
    template: TraceTemplate,
    configuration: TraceDrawingKitConfiguration,
    selected: Boolean,
    locked: Boolean,
    thumbnailHeight: Dp,
    onClick: () -> Unit,
) {
    // A locked card asks for the LockedThumbnail size; the value is null while loading, otherwise
    // a result that may hold a failure.
    val thumbnail = rememberTraceBitmap(
        template,
        configuration,
        if (locked) TraceImageSize.LockedThumbnail else TraceImageSize.Thumbnail,
    ).value
    Column(
        modifier = Modifier.traceCard(selected, onClick),
    ) {
        Box(
            Modifier.fillMaxWidth().height(thumbnailHeight).clip(RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Null thumbnail means still loading and shows progress; a failed result shows neither
            // image nor progress, leaving an empty box.
            val bitmap = thumbnail?.getOrNull()
            if (bitmap != null) {
                // Remembered per bitmap, so the conversion runs once per loaded bitmap, not on
                // each recomposition.
                Image(
                    bitmap = remember(bitmap) { bitmap.asImageBitmap() },
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().then(if (locked) Modifier.blur(6.dp) else Modifier),
                    contentScale = ContentScale.Fit,
                )
            } else if (thumbnail == null) {
                TraceThumbnailProgress()
            }
            if (locked) {
                // The lock badge sits at the top end of the thumbnail, on a pill-shaped surface
                // (50 percent corners).
                Surface(Modifier.align(Alignment.TopEnd).padding(6.dp), RoundedCornerShape(50), content = TraceReadersSingletons.lockIcon)
            }
        }
        // Long titles stop at two lines with an ellipsis so cards in a row stay of similar height.
        Text(
            template.title,
            Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.titleSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The white, rounded frame of a picker or library card; the selected one has a primary border.
 */
@Composable
internal fun Modifier.traceCard(selected: Boolean, onClick: () -> Unit): Modifier = fillMaxWidth()
    .clip(RoundedCornerShape(16.dp))
    .background(Color.White)
    .border(
        if (selected) 2.dp else 0.dp,
        if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
        RoundedCornerShape(16.dp),
    )
    .clickable(onClick = onClick)
    .padding(8.dp)
