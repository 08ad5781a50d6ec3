/*
 * Shows the artwork library as a full-screen dialog listing either the active artworks or the
 * trash, where the user can create, import, export, rename, sort and permanently delete artworks.
 * The list comes from the store's library flow. Every store change that may take time goes through
 * perform, which blocks further actions with the working flag, shows a progress bar and reports
 * failures through onError. Before another action, navigation or dismissal, any open rename is
 * saved through commitRename, so a typed name is not lost when the user moves on. The confirmation
 * dialogs are drawn after the main panel and each is driven by a nullable state: a non-null value
 * shows it, and clearing the value hides it.
 */
package org.melvovik.drawcomic

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.text.NumberFormat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * When startNew is true the panel opens straight on the new-canvas screen. onImport receives the
 * picked document URI, and onError is called once for each failed store action.
 */
@Composable
fun ArtworkCenter(
    store: ArtworkStore,
    canvasSize: IntSize,
    onImport: (Uri) -> Unit,
    onDismiss: () -> Unit,
    onError: () -> Unit,
    startNew: Boolean = false,
) {
    // Collecting the flow as state recomposes the panel whenever the store publishes a new
    // library, for example after a delete or rename.
    val library by store.library.collectAsState()
    val context = LocalContext.current
    // The first configured locale is used for both the date formatter and the trash badge count.
    val locale = LocalConfiguration.current.locales[0]
    // Keyed on the locale, so the formatter is rebuilt only when the locale changes, not on every
    // recomposition.
    val dateFormat = remember(locale) {
        DateFormat.getDateInstance(DateFormat.SHORT, locale)
    }
    val scope = rememberCoroutineScope()
    // Saveable state survives activity recreation. The remember-only flags below, such as working
    // and the pending confirmations, reset to their defaults instead.
    var trash by rememberSaveable { mutableStateOf(false) }
    var showNewCanvas by rememberSaveable { mutableStateOf(startNew) }
    var working by remember { mutableStateOf(false) }
    // Saveable because the export picker result can arrive after the activity has been recreated,
    // and the callback needs this id to know which artwork to write.
    var exportingId by rememberSaveable { mutableStateOf<String?>(null) }
    var confirmingExportId by remember { mutableStateOf<ArtworkInfo?>(null) }
    var deletingId by remember { mutableStateOf<String?>(null) }
    var confirmingEmptyTrash by remember { mutableStateOf(false) }
    // Starts from the order the store persisted; the sort menu updates both this state and the
    // store.
    var sortByCreation by remember { mutableStateOf(store.sortByCreation()) }
    var showSortMenu by remember { mutableStateOf(false) }
    val pageSize = 24
    // Keyed on trash and sort order, so switching lists or sort order resets paging to the first
    // 24 items.
    var maxItems by remember(trash, sortByCreation) { mutableIntStateOf(pageSize) }
    var renamingId by remember { mutableStateOf<String?>(null) }
    var renameText by remember { mutableStateOf(TextFieldValue("")) }
    // CreateDocument opens the system save picker for the exported artwork file.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(ArtworkArchive.MimeType),
    ) { uri ->
        val id = exportingId
        // Cleared before the null check, so a cancelled picker, which gives a null uri, also
        // forgets the pending export.
        exportingId = null
        uri?.let {
            if (id != null) perform(scope, { working }, { working = it }, store, { renamingId },
                { renamingId = it }, { renameText }, onDismiss, onError) {
                exportOriginal(store, id, it)
            }
        }
    }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) onImport(uri) }

    // The new-canvas screen replaces the whole library panel. The early return skips the list and
    // every confirmation dialog while it is shown.
    if (showNewCanvas) {
        val current = library.current
        NewCanvasPanel(
            device = canvasSize,
            existing = current?.let { IntSize(it.drawing.width, it.drawing.height) } ?: canvasSize,
            onClose = { if (!working) showNewCanvas = false },
            onCreate = { size, paperSize ->
                perform(scope, { working }, { working = it }, store, { renamingId },
                    { renamingId = it }, { renameText }, onDismiss, onError,
                    closeAfterAction = true) {
                    store.create(size, paperSize)
                }
            },
        )
        return
    }
    val titleRes = if (trash) R.string.artwork_trash else R.string.artwork_center
    // Ignored while an action runs. From the trash it returns to the active list; from the active
    // list it dismisses the whole library.
    val closePanel = {
        if (!working) {
            commitRename(store, renamingId, renameText, onRenamingChange = { renamingId = it })
            if (trash) trash = false else onDismiss()
        }
    }
    FullScreenDialog(onDismissRequest = closePanel) {
        Column(Modifier.fillMaxSize().background(drawingPanelBackground)) {
            DrawingPanelHeader(
                stringResource(titleRes),
                closePanel,
                trash,
            ) {
                if (trash) {
                    if (library.trash.isNotEmpty()) {
                        PanelTextAction(
                            stringResource(R.string.artwork_empty_trash),
                            { confirmingEmptyTrash = true },
                            enabled = !working,
                            destructive = true)
                    }
                } else {
                    Box(contentAlignment = Alignment.TopStart) {
                        PanelIconButton(
                            R.drawable.nav_trash_restore,
                            stringResource(R.string.artwork_trash),
                            {
                                commitRename(store, renamingId, renameText,
                                    onRenamingChange = { renamingId = it })
                                trash = true
                            },
                            enabled = !working,
                        )
                        if (library.trash.isNotEmpty()) {
                            Badge(
                                modifier = Modifier.align(Alignment.TopEnd).padding(3.dp),
                            ) {
                                // The count is formatted with the locale's integer format, so its
                                // digits and grouping follow the user's language.
                                Text(NumberFormat.getIntegerInstance(locale).format(library.trash.size))
                            }
                        }
                    }
                    PanelIconButton(
                        R.drawable.nav_document_down,
                        stringResource(R.string.artwork_import_original),
                        {
                            commitRename(store, renamingId, renameText,
                                onRenamingChange = { renamingId = it })
                            // Accepts any MIME type. Checking the picked file is left to the
                            // onImport callback.
                            importLauncher.launch(arrayOf("*/*"))
                        },
                        Modifier.testTag("artwork.import"),
                        !working,
                    )
                    PanelIconButton(
                        R.drawable.nav_plus,
                        stringResource(R.string.artwork_new),
                        {
                            commitRename(store, renamingId, renameText,
                                onRenamingChange = { renamingId = it })
                            showNewCanvas = true
                        },
                        Modifier.testTag("artwork.new"),
                        !working && canvasSize.width > 1,
                    )
                }
            }
            if (working) LinearProgressIndicator(Modifier.fillMaxWidth())
            val artworks = if (trash) library.trash else library.active
            // Creation order applies only to the active list; the trash always keeps the store's
            // order. Ties on createdAt fall back to the higher number first, so artworks numbered
            // 5 and 3 with the same timestamp show 5 above 3.
            val displayedArtworks = remember(artworks, sortByCreation) {
                if (sortByCreation && !trash) {
                    artworks.sortedWith(
                        compareByDescending<ArtworkInfo> { it.createdAt }.thenByDescending { it.number },
                    )
                } else artworks
            }
            // Only an empty trash shows a placeholder message. An empty active list still shows
            // the list with its sort row.
            if (trash && displayedArtworks.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.artwork_trash_empty), color = Color.DarkGray)
                }
            } else {
                LazyColumn(
                    Modifier.testTag("artwork.list"),
                    contentPadding = PaddingValues(16.dp),
                ) {
                    if (!trash) {
                        // The sort row is a keyed list item, so it scrolls with the artworks and
                        // does not collide with artwork id keys.
                        item(key = "sort") {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                                Box(contentAlignment = Alignment.TopStart) {
                                    TextButton(
                                        onClick = { showSortMenu = true },
                                        modifier = Modifier.testTag("artwork.sort"),
                                    ) {
                                        MenuLabel(
                                            label = stringResource(
                                                if (sortByCreation) R.string.artwork_recently_created
                                                else R.string.artwork_recently_modified,
                                            ),
                                            indicator = R.drawable.nav_sort,
                                        )
                                    }
                                    DropdownMenu(
                                        expanded = showSortMenu,
                                        onDismissRequest = { showSortMenu = false },
                                    ) {
                                        // Each entry pairs a sortByCreation value with its label.
                                        // The trailing check mark is drawn only on the entry that
                                        // matches the current order.
                                        listOf(
                                            false to R.string.artwork_recently_modified,
                                            true to R.string.artwork_recently_created,
                                        ).forEach { (creation, labelRes) ->
                                            DropdownMenuItem(
                                                text = { Text(stringResource(labelRes)) },
                                                onClick = {
                                                    commitRename(store, renamingId, renameText,
                                                        onRenamingChange = { renamingId = it })
                                                    sortByCreation = creation
                                                    store.setSortByCreation(creation)
                                                    showSortMenu = false
                                                },
                                                trailingIcon = {
                                                    if (sortByCreation == creation) {
                                                        DrawingIcon(R.drawable.nav_check)
                                                    }
                                                },
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only the first maxItems artworks are composed. The footer below grows this
                    // count one page at a time.
                    val visible = displayedArtworks.take(maxItems)
                    // Keying by artwork id keeps each row's state attached to the right artwork
                    // when the sort order or the contents change.
                    items(visible, key = { it.id }) { artwork ->
                        ArtworkListItem(
                            artwork, trash, store, working, library, renamingId,
                            scope, canvasSize, dateFormat, onError, renameText, onDismiss,
                            { deletingId = it }, { confirmingExportId = it },
                            { renamingId = it }, { renameText = it },
                            { working = it }, { trash = it },
                        )
                    }
                    if (maxItems < displayedArtworks.size) {
                        item(key = "more") {
                            val loadedItems = maxItems
                            // Runs whenever the footer is composed, so scrolling it into view
                            // loads another page. The key is the loaded count, so each growth
                            // restarts the effect while the footer stays visible. With 60 artworks
                            // the count goes 24, 48, 72, and the footer disappears once 72 reaches
                            // past 60.
                            LaunchedEffect(loadedItems) {
                                maxItems += pageSize
                            }
                            TextButton(
                                onClick = { maxItems += pageSize },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(stringResource(R.string.artwork_show_more))
                            }
                        }
                    }
                }
            }
        }
    }
    confirmingExportId?.let { artwork ->
        val originalName = artwork.name
            ?: stringResource(R.string.artwork_name_format, artwork.number)
        // Slashes and backslashes become underscores, so a name like "a/b" suggests the file name
        // "a_b.tracedrawing" in the save picker.
        val safeFileName = originalName.replace(Regex("[/\\\\\\\\]"), "_") +
            ".${ArtworkArchive.Extension}"
        ArtworkConfirmation(
            title = R.string.artwork_confirm_export_title,
            message = R.string.artwork_confirm_export_message,
            action = R.string.artwork_confirm,
            onCancel = { confirmingExportId = null },
            onConfirm = {
                exportingId = artwork.id
                confirmingExportId = null
                exportLauncher.launch(safeFileName)
            },
        )
    }
    // A single dialog serves both single-item deletion and emptying the trash;
    // confirmingEmptyTrash picks the message and button text.
    if (deletingId != null || confirmingEmptyTrash) {
        val deleteAll = confirmingEmptyTrash
        ArtworkConfirmation(
            title = R.string.artwork_trash,
            message = if (deleteAll) R.string.artwork_confirm_empty_trash
            else R.string.artwork_confirm_deletion,
            action = if (deleteAll) R.string.artwork_delete_all_permanently
            else R.string.artwork_delete_permanently,
            onCancel = {
                confirmingEmptyTrash = false
                deletingId = null
            },
            onConfirm = {
                val target = deletingId
                deletingId = null
                confirmingEmptyTrash = false
                perform(scope, { working }, { working = it }, store, { renamingId },
                    { renamingId = it }, { renameText }, onDismiss, onError) {
                    // target was read before deletingId was cleared. A null target therefore means
                    // the dialog was opened to empty the whole trash.
                    if (target == null) {
                        store.emptyTrash()
                    } else {
                        store.deletePermanently(target)
                    }
                }
            },
        )
    }
}

/**
 * Does nothing when no rename is open. The renaming id is cleared before the store is updated, so
 * the row leaves edit mode even when the name is passed on unchanged.
 */
internal fun commitRename(
    store: ArtworkStore,
    renamingId: String?,
    renameText: TextFieldValue,
    onRenamingChange: (String?) -> Unit,
) {
    val id = renamingId ?: return
    onRenamingChange(null)
    store.rename(id, renameText.text)
}

internal fun perform(
    scope: CoroutineScope,
    working: () -> Boolean,
    onWorkingChange: (Boolean) -> Unit,
    store: ArtworkStore,
    renamingId: () -> String?,
    onRenamingChange: (String?) -> Unit,
    renameText: () -> TextFieldValue,
    onDismiss: () -> Unit,
    onError: () -> Unit,
    closeAfterAction: Boolean = false,
    action: suspend () -> Unit,
) {
    // A second request while one is still running is dropped rather than queued.
    if (working()) return
    // Saves any open rename before the action, so the action works on a library that already has
    // the typed name.
    commitRename(store, renamingId(), renameText(), onRenamingChange)
    onWorkingChange(true)
    scope.launch {
        try {
            action()
            if (closeAfterAction) onDismiss()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            onError()
        } finally {
            // Runs on success, failure and cancellation alike, so the progress bar and the
            // disabled buttons always recover.
            onWorkingChange(false)
        }
    }
}

/**
 * Tapping outside the dialog and pressing the platform Cancel button both call onCancel, so
 * dismissing it never runs the action.
 */
@Composable
private fun ArtworkConfirmation(
    @StringRes title: Int,
    @StringRes message: Int,
    @StringRes action: Int,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(stringResource(title)) },
        text = { Text(stringResource(message)) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(stringResource(action)) }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text(stringResource(android.R.string.cancel)) } },
    )
}
