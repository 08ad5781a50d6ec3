/*
 * Provides the layers panel, the reference-history panel and the fill-options panel, each drawn
 * inside a FullScreenDialog, along with pure snapshot transforms that add, remove, duplicate and
 * move layers. The panels never change the document directly: layer edits go out through onChange
 * as a function from one DrawingDocumentSnapshot to the next, while reference opacity and fill
 * choices go out through their own callbacks. Temporary UI state lives in remembered MutableState
 * objects created by the public composables and passed down to the private ones. That state covers
 * the checked set, the rename draft, the pending delete set, the opacity target, the drag-start
 * opacity and the menu flags. Because of this, dialogs drawn beside the full-screen dialog read
 * the same state the panel writes. The layer list is stored bottom-first and shown topmost-first.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer
import org.melvovik.drawcomic.drawing.FillOptions
import org.melvovik.drawcomic.drawing.PdfLayerRole

/** Produces a new layer above the active PDF/drawing layer and selects it for editing. */
fun DrawingDocumentSnapshot.newLayer(): DrawingDocumentSnapshot = with(this) {
    // The new number is one more than the highest in use, so numbers 1, 2 and 5 give 6, and gaps
    // left by deletions are never reused. maxOf throws on an empty list, so the snapshot must hold
    // at least one layer, which removeLayers keeps true.
    val layer = DrawingLayer(number = layers.maxOf { it.number } + 1)
    // If no layer has activeLayerId, the index is -1 and the new layer is inserted at 0, the
    // bottom of the stack. Otherwise it lands directly above the active layer, since higher
    // indices are higher in the stack.
    val activeIndex = layers.indexOfFirst { it.id == activeLayerId }
    copy(layers = layers.add(activeIndex + 1, layer), activeLayerId = layer.id)
}

/** Removes selected layers while preserving a non-empty document. */
fun DrawingDocumentSnapshot.removeLayers(ids: Set<String>): DrawingDocumentSnapshot {
    // Ids that match no layer are ignored. Removing every layer leaves an empty list, which is
    // handled next.
    val remaining = layers.filterNot { it.id in ids }.toPersistentList()
    if (remaining.isEmpty()) {
        // A fresh default layer replaces them so the document never has zero layers, and it
        // becomes the active one.
        val fallback = DrawingLayer()
        return copy(layers = persistentListOf(fallback), activeLayerId = fallback.id)
    }
    // If the active layer survives the removal, it simply stays active.
    val active = remaining.firstOrNull { it.id == activeLayerId }
        // Removing the active layer falls back to the layer before it, or else the last editable layer.
        ?: run {
            // The old index counts only the layers kept below the active one, so it points into
            // remaining. An old index of 0 gives -1, which is clamped to 0, so the first
            // remaining layer becomes the candidate.
            val oldIndex = layers.take(layers.indexOfFirst { it.id == activeLayerId }.coerceAtLeast(0)).count { it.id !in ids }
            val candidate = remaining[(oldIndex - 1).coerceIn(0..remaining.lastIndex)]
            // If the chosen neighbour cannot be edited, the last editable remaining layer (the
            // topmost one) is taken instead; if none is editable, the neighbour is kept anyway.
            // Example: layers [A, B, C] with C active and C removed give oldIndex 2, so the
            // candidate is remaining[1], which is B.
            if (candidate.isEditable) candidate else remaining.findLast { it.isEditable } ?: candidate
        }
    // Only layers and activeLayerId change, and the surviving layers keep their relative order.
    return copy(layers = remaining, activeLayerId = active.id)
}

/** Puts a copy of the layer, under the given name and the next number, above it and makes the copy active. */
fun DrawingDocumentSnapshot.duplicateLayer(id: String, name: String): DrawingDocumentSnapshot {
    // The id must be present, because an index of -1 makes layers[index] throw.
    val index = layers.indexOfFirst { it.id == id }
    // copy keeps the strokes, opacity and every other field of the source layer. Only the id,
    // number and name are new, and the copy gets its own random id.
    val layer = layers[index].copy(id = UUID.randomUUID().toString(), number = layers.maxOf { it.number } + 1, name = name)
    // index + 1 places the copy directly above the layer it was made from.
    return copy(layers = layers.add(index + 1, layer), activeLayerId = layer.id)
}

/**
 * Moves a layer by direction positions in the bottom-first list, so +1 raises it one step and -1
 * lowers it. The target is clamped to the list, so moving the top layer up or the bottom layer
 * down returns the same snapshot, as does an unknown id. Example: in [A, B, C], moving A by +2
 * removes A to give [B, C], then inserts it at 2 for [B, C, A].
 */
internal fun DrawingDocumentSnapshot.moveLayer(id: String, direction: Int): DrawingDocumentSnapshot {
    val oldIndex = layers.indexOfFirst { it.id == id }
    val newIndex = (oldIndex + direction).coerceIn(0..layers.lastIndex)
    return if (oldIndex < 0 || oldIndex == newIndex) {
        this
    } else {
        val layer = layers[oldIndex]
        // newIndex is at most lastIndex, which is still a valid insert position in the list once
        // it is shorter by one, so remove-then-add works in both directions.
        copy(layers = layers.removeAt(oldIndex).add(newIndex, layer))
    }
}

/** Localizes generated layer/page names while preserving names supplied by the user. */
@Composable
fun layerLabel(layer: DrawingLayer): String = layer.name ?: when (layer.pdf?.role) {
    // Only a null name falls through to the generated labels; an empty but non-null name is
    // returned as it is.
    PdfLayerRole.Page -> stringResource(R.string.import_pdf_page)
    PdfLayerRole.Image -> stringResource(R.string.import_pdf_image)
    PdfLayerRole.Paths -> stringResource(R.string.import_pdf_paths)
    null -> stringResource(R.string.layer_default_name, layer.number)
}

/**
 * Same mapping as layerLabel, but through Context.getString, so it can run outside composition,
 * for example in a remember initialiser. The layer number is passed as a format argument whatever
 * the role is.
 */
private fun Context.drawingLayerName(layer: DrawingLayer): String = layer.name ?: getString(
    when (layer.pdf?.role) {
        PdfLayerRole.Page -> R.string.import_pdf_page
        PdfLayerRole.Image -> R.string.import_pdf_image
        PdfLayerRole.Paths -> R.string.import_pdf_paths
        null -> R.string.layer_default_name
    },
    layer.number,
)

/**
 * Holds the panel's selection, rename and delete-prompt state and passes it to the overload shown
 * in the full-screen dialog.
 */
@Composable
fun ArtworkLayersPanel(
    artwork: Artwork,
    reference: Bitmap?,
    onClose: () -> Unit,
    onChange: (Boolean, (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot) -> Unit,
    onLayerOpacityCommit: (DrawingDocumentSnapshot) -> Unit,
    onReferenceOpacity: (Float) -> Unit,
    onReferenceOpacityCommit: (Float, Float) -> Unit,
    onHistory: () -> Unit,
    onGallery: () -> Unit
) {
    // Read on every recomposition, so the panel always shows the snapshot held by the current
    // artwork.
    val snapshot = artwork.drawing
    val context = LocalContext.current
    // Editing is the multi-selection mode; the opacity target is "reference" while the reference
    // row shows its slider.
    val editing = remember { mutableStateOf(false) }
    // Ids checked in editing mode; deleteLayers removes the deleted ids from it.
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    val opacityTarget = remember { mutableStateOf<String?>(null) }
    // renamingLayer and deleteIds are read here through delegates but passed on as state objects,
    // so writes made by the inner panel reach this scope and open the dialogs below.
    val renamingLayerState = remember { mutableStateOf<DrawingLayer?>(null) }
    var renamingLayer by renamingLayerState
    val deleteIdsState = remember { mutableStateOf<Set<String>?>(null) }
    val deleteIds by deleteIdsState
    val configuration = LocalConfiguration.current
    // Percent format for the first configured locale, so 0.5 shows as 50% in the user's notation.
    // It is rebuilt on each recomposition.
    val percentFormat = NumberFormat.getPercentInstance(configuration.locales[0])
    // rememberUpdatedState lets long-lived lambdas read the newest onChange rather than the one
    // captured at first composition.
    val currentOnChange = rememberUpdatedState(onChange)

    // All state above is created outside FullScreenDialog and passed in, so the rename and delete
    // dialogs drawn after it share the same state objects the panel writes.
    FullScreenDialog(onClose) {
        ArtworkLayersPanel(
            onClose = onClose,
            snapshot = snapshot,
            onChange = onChange,
            percentFormat = percentFormat,
            currentOnChange = currentOnChange,
            context = context,
            onLayerOpacityCommit = onLayerOpacityCommit,
            bitmap = reference,
            artwork = artwork,
            onHistory = onHistory,
            onGallery = onGallery,
            onReferenceOpacity = onReferenceOpacity,
            onReferenceOpacityCommit = onReferenceOpacityCommit,
            opacityTarget = opacityTarget,
            editing = editing,
            selectedIds = selectedIds,
            renamingLayer = renamingLayerState,
            deleteIds = deleteIdsState
        )
    }
    // A non-null renaming layer, set through the state handed to the list rows, opens the rename
    // dialog. Setting it back to null closes the dialog.
    renamingLayer?.let { layer ->
        val draftName = remember(layer.id) {
            mutableStateOf(context.drawingLayerName(layer))
        }
        // The dismiss lambda only clears the renaming layer, so the draft is dropped without
        // touching the document.
        DrawingDetailDialog(
            stringResource(R.string.layer_rename),
            { renamingLayer = null },
            { SaveDetailButton(onChange, layer, draftName, renamingLayerState) }
        ) {
            LayerDetailsContent(draftName)
        }
    }
    // The prompt names the layers; confirming removes them, cancelling keeps them.
    deleteIds?.let { ids ->
        AlertDialog(
            onDismissRequest = { dismissRemoval(deleteIdsState) },
            confirmButton = { RemovalDialogConfirmButton(onChange, ids, selectedIds, deleteIdsState) },
            dismissButton = { RemovalDialogCancelButton(deleteIdsState) },
            title = { RemovalDialogTitle(ids) },
            text = { RemovalDialogContent(snapshot, context, ids) }
        )
    }
}

/**
 * The panel itself: a header with add and edit, the layers from the topmost down, the reference
 * row under them while a reference exists, and in editing mode the button that deletes the
 * checked layers.
 */
@Composable
private fun ArtworkLayersPanel(
    onClose: () -> Unit,
    snapshot: DrawingDocumentSnapshot,
    onChange: DrawingChange,
    percentFormat: NumberFormat,
    currentOnChange: State<DrawingChange>,
    context: Context,
    onLayerOpacityCommit: (DrawingDocumentSnapshot) -> Unit,
    bitmap: Bitmap?,
    artwork: Artwork,
    onHistory: () -> Unit,
    onGallery: () -> Unit,
    onReferenceOpacity: (Float) -> Unit,
    onReferenceOpacityCommit: (Float, Float) -> Unit,
    opacityTarget: MutableState<String?>,
    editing: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    renamingLayer: MutableState<DrawingLayer?>,
    deleteIds: MutableState<Set<String>?>,
) {
    // removal is handed only to the row builder. opacityBeforeDrag lives at this level so the
    // drag-start value survives recompositions of the reference row while the slider moves.
    val removal = remember { mutableStateOf(emptySet<String>()) }
    val opacityBeforeDrag = remember { mutableStateOf<Float?>(null) }
    Column(modifier = Modifier.fillMaxSize().background(drawingPanelBackground)) {
        DrawingPanelHeader(stringResource(R.string.tool_layers), onClose) {
            if (!editing.value) {
                // Adding is hidden in editing mode. newLayer inserts above the active layer and
                // makes the new layer active.
                PanelIconButton(R.drawable.nav_add_layer, stringResource(R.string.layer_add), { onChange(true) { it.newLayer() } }, Modifier.testTag("layers.add"))
            }
            // Entering or leaving editing mode clears the checked set.
            PanelTextAction(
                stringResource(if (editing.value) R.string.artwork_confirm else R.string.keyboard_edit),
                { editing.value = !editing.value; selectedIds.value = emptySet() },
                Modifier.testTag("layers.edit"),
            )
        }
        // weight(1f) lets the list take the space left between the header and the delete button.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("layers.list"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The topmost layer is listed first.
            val layers = snapshot.layers.asReversed()
            // LayerItemContent returns a row builder indexed into the reversed list. It is created
            // once per list-content pass and reused for every item.
            val row = LayerItemContent(layers, snapshot, selectedIds, onChange, onLayerOpacityCommit, currentOnChange, editing, opacityTarget, percentFormat, context, renamingLayer, removal)
            // Keys are layer ids, so a row's state follows its layer when the layer moves or when
            // others are inserted or removed.
            items(layers.size, key = { layers[it].id }) { index -> row(this, index) }
            if (bitmap != null) {
                // The reference item uses the same key string that the opacity target holds while
                // the reference row is open.
                item(key = REFERENCE_TARGET) {
                    Surface(shape = RoundedCornerShape(12.dp), color = Color.White) {
                        ReferenceLayerContent(artwork, onReferenceOpacity, onReferenceOpacityCommit, onHistory, onGallery, editing, opacityTarget, bitmap, percentFormat, opacityBeforeDrag)
                    }
                }
            }
        }
        // The delete button is disabled while nothing is checked, so from here confirmRemoval
        // never runs with an empty selection.
        if (editing.value) {
            TextButton(
                onClick = { confirmRemoval(snapshot, selectedIds, deleteIds, onChange) },
                modifier = Modifier.fillMaxWidth().testTag("layers.deleteSelected"),
                enabled = selectedIds.value.isNotEmpty(),
            ) { RemoveButtonLabel(selectedIds) }
        }
    }
}

/**
 * These accessors read and write the shared MutableState objects and add no logic of their own,
 * apart from selectedLayerIds turning a null pending set into an empty one.
 */
private fun referenceSelection(state: State<String?>): String? = state.value

private fun setReferenceSelection(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun referenceOpacity(state: State<Float?>): Float? = state.value

private fun setReferenceOpacity(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

/**
 * Null means no delete prompt is open; callers get an empty set instead.
 */
private fun selectedLayerIds(state: State<Set<String>?>): Set<String> = state.value.orEmpty()

private fun setSelectedLayerIds(state: MutableState<Set<String>?>, value: Set<String>?) {
    state.value = value
}

private fun setDetailLayer(state: MutableState<DrawingLayer?>, value: DrawingLayer?) {
    state.value = value
}

private fun setDetailName(state: MutableState<String>, value: String) {
    state.value = value
}

// Removes the layers, drops them from the selection and closes the delete prompt.
private fun deleteLayers(
    onChange: DrawingChange,
    selection: MutableState<Set<String>>,
    pendingRemoval: MutableState<Set<String>?>,
    ids: Set<String>
) {
    // The document change is sent first, and only then is the selection pruned and the prompt
    // closed.
    onChange(true) { it.removeLayers(ids) }
    // Only the removed ids leave the selection; any other checked ids stay checked.
    selection.value = selection.value - ids
    // Setting the pending set to null closes the delete prompt if one was open.
    setSelectedLayerIds(pendingRemoval, null)
}

// Draws the reference layer row: the thumbnail, its label, the lock indicator, the action buttons
// and, while the reference layer is selected, the opacity slider.
@Composable
private fun ReferenceLayerContent(
    artwork: Artwork,
    onReferenceOpacityChange: (Float) -> Unit,
    onReferenceOpacityFinished: (Float, Float) -> Unit,
    onHistory: () -> Unit,
    onGallery: () -> Unit,
    editing: MutableState<Boolean>,
    selectedLayer: MutableState<String?>,
    referenceBitmap: Bitmap,
    percentageFormat: NumberFormat,
    opacityBeforeDrag: MutableState<Float?>,
) {
    // While editing, the row stays visible but is inert: clicks and buttons are disabled, and the
    // arrow and opacity slider are hidden.
    val collapsed = editing.value
    Column {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 80.dp)
                    .padding(start = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Only this inner row is clickable, so taps on the lock icon and the action buttons do
            // not toggle the opacity slider.
            Row(
                modifier =
                    Modifier
                        .weight(1f)
                        .clickable(enabled = !collapsed, onClick = { toggleReferenceSelection(selectedLayer) })
                        .testTag("layers.reference"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Box(
                    modifier =
                        Modifier
                            .size(60.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .checkerboard(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The preview uses the current reference opacity as its alpha, so it follows
                    // the slider live.
                    Image(
                        bitmap = referenceBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        alpha = artwork.referenceOpacity,
                        contentScale = ContentScale.Fit,
                    )
                }
                Column(modifier = Modifier.padding(horizontal = 8.dp)) {
                    Text(
                        text = stringResource(R.string.layer_reference),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Formats a 0..1 fraction, so 0.35 reads as 35%.
                        Text(
                            text = percentageFormat.format(artwork.referenceOpacity),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (!collapsed) {
                            // The arrow flips with the selection and is dropped while editing,
                            // when the row cannot be clicked.
                            MenuIndicator(
                                icon =
                                    if (referenceSelection(selectedLayer) == REFERENCE_TARGET) {
                                        R.drawable.canvas_focus_up
                                    } else {
                                        R.drawable.canvas_focus_down
                                    },
                                modifier = Modifier.padding(start = 3.dp),
                            )
                        }
                    }
                }
            }
            // The lock icon is shown even while editing.
            DrawingIcon(
                R.drawable.nav_lock,
                stringResource(R.string.reference_locked_hint),
                Modifier.size(18.dp),
            )
            // Both action buttons are disabled in editing mode but keep their place in the row.
            IconButton(
                onClick = onHistory,
                modifier = Modifier.testTag("layers.history"),
                enabled = !collapsed,
            ) { ComposableSingletonsArtworkLayersPanel.referenceHistoryIcon() }
            IconButton(
                onClick = onGallery,
                enabled = !collapsed,
            ) { ComposableSingletonsArtworkLayersPanel.traceGalleryIcon() }
        }
        // The slider shows only when the reference layer is selected and the panel is not in
        // editing mode.
        if (referenceSelection(selectedLayer) == REFERENCE_TARGET && !collapsed) {
            // Drag steps and the end of the drag go through separate helpers that share
            // opacityBeforeDrag, so the finish handler receives whatever the drag left there.
            Slider(
                value = artwork.referenceOpacity,
                onValueChange = {
                    onOpacityChanged(artwork, onReferenceOpacityChange, opacityBeforeDrag, it)
                },
                modifier =
                    Modifier
                        .padding(horizontal = 16.dp)
                        .testTag("layers.reference.opacity"),
                valueRange = 0f..1f,
                onValueChangeFinished = {
                    onOpacityCommitted(opacityBeforeDrag, onReferenceOpacityFinished, artwork)
                },
            )
        }
    }
}

/**
 * Shared value for the reference item's list key and for the opacity target while the reference
 * row is open.
 */
private const val REFERENCE_TARGET = "reference"

/**
 * The Boolean is forwarded unchanged to the caller's onChange. The function argument maps the
 * current snapshot to the next one.
 */
private typealias DrawingChange = (Boolean, (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot) -> Unit

private fun toggleReferenceSelection(
    referenceTarget: MutableState<String?>
) {
    // Switches between null and REFERENCE_TARGET. Any other stored value is replaced by
    // REFERENCE_TARGET.
    setReferenceSelection(referenceTarget, if (referenceSelection(referenceTarget) == REFERENCE_TARGET) null else REFERENCE_TARGET)
}

private fun onOpacityChanged(
    artwork: Artwork,
    onReferenceOpacityChange: (Float) -> Unit,
    opacityBeforeDrag: MutableState<Float?>,
    opacity: Float
) {
    // This state keeps the opacity from before the drag began. It is set only on the first
    // change, so later changes during the same drag never overwrite the starting value.
    if (referenceOpacity(opacityBeforeDrag) == null) {
        // At the first change, the artwork captured at the last composition still holds the
        // opacity from before the drag. Example: dragging from 0.3 to 0.8 stores 0.3 here.
        setReferenceOpacity(opacityBeforeDrag, artwork.referenceOpacity)
    }
    // Every step is forwarded, so the caller can update the artwork while the drag is still going.
    onReferenceOpacityChange(opacity)
}

private fun onOpacityCommitted(
    opacityBeforeDrag: MutableState<Float?>,
    onReferenceOpacityCommit: (Float, Float) -> Unit,
    artwork: Artwork
) {
    // A null value means no change happened since the last commit. In that case no before/after
    // pair is reported.
    val previousOpacity = referenceOpacity(opacityBeforeDrag)
    if (previousOpacity != null) {
        // The new value is read from the artwork passed in, so in the earlier example the commit
        // reports 0.3 and 0.8. This holds provided the caller has applied the drag steps to that
        // artwork by the time the drag ends.
        onReferenceOpacityCommit(previousOpacity, artwork.referenceOpacity)
    }
    // Resetting it lets the next drag capture its own starting opacity.
    setReferenceOpacity(opacityBeforeDrag, null)
}

// Selected layers that have content are only removed after the user confirms.
private fun confirmRemoval(
    state: DrawingDocumentSnapshot,
    selection: MutableState<Set<String>>,
    pendingRemoval: MutableState<Set<String>?>,
    onDrawingContentChange: DrawingChange
) {
    // With no layers the check is skipped, and the code falls through to direct deletion.
    val drawingLayers = state.layers
    if (drawingLayers.isNotEmpty()) {
        // One checked layer with content is enough to prompt for the whole set; if every checked
        // layer is empty, they are all deleted at once. Example: checking one blank layer and one
        // drawn layer opens the prompt for both.
        val needsConfirmation = drawingLayers.any { layer ->
            layer.id in selectedLayerIds(selection) && layer.hasContent
        }
        if (needsConfirmation) {
            // The prompt holds the selection as it is at this moment, and confirming deletes
            // exactly this set.
            setSelectedLayerIds(pendingRemoval, selectedLayerIds(selection))
            return
        }
    }
    // Reached when no checked layer has content. removeLayers still replaces an emptied document
    // with a fresh layer.
    deleteLayers(onDrawingContentChange, selection, pendingRemoval, selectedLayerIds(selection))
}

@Composable
private fun RemoveButtonLabel(selectedIds: MutableState<Set<String>>) {
    // Appends the count, formatted for the default locale, in parentheses, e.g. (3).
    Text(
        stringResource(R.string.layer_delete_selected) + " (${NumberFormat.getIntegerInstance().format(selectedLayerIds(selectedIds).size)})"
    )
}

private fun clearDetailLayer(detailLayer: MutableState<DrawingLayer?>) {
    setDetailLayer(detailLayer, null)
}

private fun detailName(name: MutableState<String>): String = name.value

@Composable
private fun SaveDetailButton(
    onDrawingContentChange: DrawingChange,
    layer: DrawingLayer,
    name: MutableState<String>,
    detailLayer: MutableState<DrawingLayer?>
) {
    // Writes through the document change rather than through panel state, then closes the dialog.
    PanelTextAction(
        label = stringResource(R.string.artwork_confirm),
        onClick = {
            onDrawingContentChange(true) {
                // The copy starts from the layer captured when the rename began and replaces only
                // its name. Trimming turns a field of spaces into null, so clearing the field
                // brings back the generated label.
                it.replaceLayer(
                    layer.copy(
                        name = detailName(name).trim().takeIf(String::isNotBlank)
                    )
                )
            }
            clearDetailLayer(detailLayer)
        }
    )
}

@Composable
private fun ColumnScope.LayerDetailsContent(
    name: MutableState<String>
) {
    // take caps both typing and pasting at LAYER_NAME_MAX_LENGTH, so pasting 200 characters keeps
    // the first 128.
    OutlinedTextField(
        value = detailName(name),
        onValueChange = { setDetailName(name, it.take(LAYER_NAME_MAX_LENGTH)) },
        label = ComposableSingletonsArtworkLayersPanel.layerNameText,
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(16.dp)
    )
}

private fun dismissRemoval(pendingRemoval: MutableState<Set<String>?>) {
    setSelectedLayerIds(pendingRemoval, null)
}

@Composable
private fun RemovalDialogTitle(selectedIds: Set<String>) {
    // A single id gets the singular title, and any larger set gets the plural one.
    Text(
        stringResource(
            if (selectedIds.size == 1) R.string.layer_remove_title
            else R.string.layer_remove_selected_title
        )
    )
}

@Composable
private fun RemovalDialogContent(
    state: DrawingDocumentSnapshot,
    context: Context,
    selectedIds: Set<String>
) {
    // Names follow document order, bottom layer first, rather than the order in which layers were
    // checked, and are joined with commas.
    val layerNames = state.layers
        .filter { layer -> layer.id in selectedIds }
        .joinToString(", ") { layer -> context.drawingLayerName(layer) }
    // When the selection covers every layer, a further line is added, since removeLayers then
    // leaves a single fresh empty layer.
    val message = if (selectedIds.size == state.layers.size) {
        "$layerNames\n${stringResource(R.string.layer_remove_all_keeps_empty)}"
    } else {
        layerNames
    }
    Text(message)
}

@Composable
private fun RemovalDialogConfirmButton(
    onDrawingContentChange: DrawingChange,
    selectedIds: Set<String>,
    selection: MutableState<Set<String>>,
    pendingRemoval: MutableState<Set<String>?>
) {
    // Deletes the set captured when the prompt opened, which is passed in as selectedIds, not the
    // live selection.
    TextButton(
        onClick = {
            deleteLayers(onDrawingContentChange, selection, pendingRemoval, selectedIds)
        }
    ) {
        Text(stringResource(R.string.layer_remove_confirm))
    }
}

@Composable
private fun RemovalDialogCancelButton(pendingRemoval: MutableState<Set<String>?>) {
    TextButton(onClick = { dismissRemoval(pendingRemoval) }) {
        Text(stringResource(R.string.layer_remove_cancel))
    }
}

/**
 * Upper bound, in characters, on a layer name; it is applied as the user types.
 */
private const val LAYER_NAME_MAX_LENGTH = 128

/**
 * Thumbnail side and corner radius in dp, the same 60 dp box and 6 dp corners the reference row
 * uses.
 */
private const val LAYER_THUMB_SIZE = 60
private const val LAYER_THUMB_CORNER = 6
/**
 * Side of one checkerboard cell in dp.
 */
private const val CHECKERBOARD_CELL_SIZE_DP = 6

@Composable
internal fun LayerThumbnail(snapshot: DrawingDocumentSnapshot, layer: DrawingLayer) {
    // Re-render when strokes or PDF resource change; opacity changes don't re-render thumbnail.
    val thumbnail = produceState<Bitmap?>(initialValue = null, layer.strokes, layer.pdf) {
        value = if (layer.hasContent) {
            // Rendering runs on the Default dispatcher. Layers without content get null and show
            // only the checkerboard.
            withContext(Dispatchers.Default) { LayerPreviewRenderer(snapshot, layer).render() }
        } else {
            null
        }
    }
    Box(
        modifier = Modifier
            .size(LAYER_THUMB_SIZE.dp)
            .clip(RoundedCornerShape(LAYER_THUMB_CORNER.dp))
            .checkerboard(),
        contentAlignment = Alignment.TopStart,
    ) {
        val thumbnailBitmap = thumbnail.value
        if (thumbnailBitmap != null) {
            Image(
                bitmap = thumbnailBitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                alpha = layer.opacity,
            )
        }
    }
}

fun Modifier.checkerboard(): Modifier = this.drawBehind {
    // The cell size is converted from dp to pixels with the current density, so cells keep the
    // same physical size on any screen.
    val cellSize = CHECKERBOARD_CELL_SIZE_DP.dp.toPx()
    // The base colour covers the whole area first; only the white cells are drawn on top of it.
    drawRect(color = Color(0xFFEEEEF0))
    // The ranges are inclusive, so a partial last row or column is also covered. Example: a box 63
    // dp wide gives 10.5 cells, truncated to 10, so columns 0 through 10 are drawn and the last is
    // half visible. Every caller here clips before drawing the checkerboard, which trims cells
    // that run past the edge.
    for (row in 0..(size.height / cellSize).toInt()) {
        // Odd rows start one cell to the right so the white cells alternate.
        for (column in (row % 2)..(size.width / cellSize).toInt() step 2) {
            drawRect(
                color = Color.White,
                topLeft = Offset(x = column * cellSize, y = row * cellSize),
                size = Size(width = cellSize, height = cellSize),
            )
        }
    }
}

@Composable
fun ReferenceHistoryPanel(
    history: Map<String, ArtworkReference>,
    onClose: () -> Unit,
    onSelect: (ArtworkReference) -> Unit,
    onClear: () -> Unit,
) {
    // Kept outside the full-screen dialog so the confirmation prompt can be drawn after it,
    // reading the flag the header button sets.
    val confirmClear = remember { mutableStateOf(false) }
    FullScreenDialog(onClose) {
        ReferenceHistoryPanelBody(
            onCloseRequest = onClose,
            history = history,
            onSelectReference = onSelect,
            clearRequested = confirmClear,
        )
    }
    if (confirmClear.value) {
        ReferenceHistoryClearDialog(confirmClear, onClear)
    }
}

@Composable
private fun ReferenceHistoryPanelBody(
    history: Map<String, ArtworkReference>,
    onCloseRequest: () -> Unit,
    onSelectReference: (ArtworkReference) -> Unit,
    clearRequested: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(drawingPanelBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DrawingPanelHeader(
            title = stringResource(R.string.reference_history),
            onClose = onCloseRequest,
            secondary = true,
        ) {
            ReferenceHistoryHeaderActions(history = history, clearRequested = clearRequested)
        }
        ReferenceHistoryContent(
            history = history,
            onSelectReference = onSelectReference,
        )
    }
}

@Composable
private fun RowScope.ReferenceHistoryHeaderActions(
    history: Map<String, ArtworkReference>,
    clearRequested: MutableState<Boolean>,
) {
    // The trash button is disabled while the history is empty, so the prompt only opens when there
    // is something to clear.
    PanelIconButton(
        icon = R.drawable.canvas_trash,
        description = stringResource(R.string.reference_history_clear),
        onClick = remember { { requestReferenceHistoryClear(clearRequested) } },
        enabled = history.isNotEmpty(),
    )
}

private fun requestReferenceHistoryClear(clearRequested: MutableState<Boolean>) {
    clearRequested.setClearDialogVisible(true)
}

@Composable
private fun ReferenceHistoryContent(
    history: Map<String, ArtworkReference>,
    onSelectReference: (ArtworkReference) -> Unit,
) {
    // An empty history shows a centred message instead of the grid and returns early.
    if (history.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.reference_history_empty),
                modifier = Modifier.padding(24.dp),
            )
        }
        return
    }
    // Adaptive columns fit as many cells at least 116 dp wide as the width allows, with at least
    // one column.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 116.dp),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = remember(history, onSelectReference) {
            {
                // The grid content is remembered on history and the callback, so it is rebuilt
                // only when one of them changes.
                ReferenceHistoryGrid(
                    history = history,
                    onSelectReference = onSelectReference,
                )
            }
        },
    )
}

private fun LazyGridScope.ReferenceHistoryGrid(
    history: Map<String, ArtworkReference>,
    onSelectReference: (ArtworkReference) -> Unit,
) {
    // Entries are shown in reverse of the map's iteration order. Keying by map key gives each cell
    // a distinct, stable key.
    val entries = history.entries.reversed()
    itemsIndexed(
        items = entries,
        key = { _, entry -> entry.key },
    ) { _, entry ->
        ReferenceHistoryItem(
            entry = entry,
            onSelectReference = onSelectReference,
        )
    }
}

// One cell of the grid: the reference's thumbnail, loaded off the main thread; a tap picks it.
@Composable
private fun ReferenceHistoryItem(
    entry: Map.Entry<String, ArtworkReference>,
    onSelectReference: (ArtworkReference) -> Unit,
) {
    // Keyed by the entry's key, so a cell keeps its bitmap while the map changes around it. The
    // value starts as null.
    val thumbnail by produceState<Bitmap?>(null, entry.key) {
        with(ReferenceThumbnailProducer(entry.value)) { produce() }
    }
    // aspectRatio(1f) makes each cell square at the column width. clickable comes after clip, so
    // the tap feedback stays inside the rounded corners.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .checkerboard()
            .clickable(onClick = remember(entry.key, onSelectReference) { SelectReferenceAction(onSelectReference, entry.value) })
            .testTag("reference.history.${entry.key}"),
    ) {
        // Until a thumbnail arrives, or if none ever does, the cell shows only the checkerboard.
        thumbnail?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = stringResource(R.string.artwork_reference_image),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

@Composable
private fun ReferenceHistoryClearDialog(
    clearRequested: MutableState<Boolean>,
    onClearReferenceHistory: () -> Unit,
) {
    // Dismissing the dialog outside its buttons cancels: it hides the prompt without clearing
    // anything.
    val cancelClear = remember(clearRequested) {
        { onCancelReferenceHistory(clearRequested) }
    }
    AlertDialog(
        onDismissRequest = cancelClear,
        title = {
            Text(text = stringResource(R.string.reference_history_clear))
        },
        text = {
            Text(text = stringResource(R.string.reference_history_clear_message))
        },
        confirmButton = {
            ReferenceHistoryClearButton(
                clearRequested = clearRequested,
                onClearReferenceHistory = onClearReferenceHistory,
            )
        },
        dismissButton = {
            ReferenceHistoryCancelButton(clearRequested = clearRequested)
        },
    )
}

@Composable
private fun ReferenceHistoryClearButton(
    clearRequested: MutableState<Boolean>,
    onClearReferenceHistory: () -> Unit,
) {
    // Clearing runs before the flag is reset, so the prompt closes only after onClear has been
    // called.
    val confirmClear = remember(onClearReferenceHistory) {
        {
            onClearReferenceHistory()
            onCancelReferenceHistory(clearRequested)
        }
    }
    TextButton(onClick = confirmClear) {
        Text(text = stringResource(R.string.reference_history_confirm_clear))
    }
}

private fun onCancelReferenceHistory(clearRequested: MutableState<Boolean>) {
    clearRequested.setClearDialogVisible(false)
}

@Composable
private fun ReferenceHistoryCancelButton(clearRequested: MutableState<Boolean>) {
    val cancelClear = remember {
        { onCancelReferenceHistory(clearRequested) }
    }
    TextButton(onClick = cancelClear) {
        Text(text = stringResource(R.string.cancel))
    }
}

private fun MutableState<Boolean>.setClearDialogVisible(visible: Boolean) {
    value = visible
}

/**
 * Confirm is disabled while the active layer cannot be edited, the same condition under which the
 * fill controls show their warning.
 */
@Composable
private fun FillPanelHeaderConfirm(
    snapshot: DrawingDocumentSnapshot,
    onFillConfirm: (FillOptions, Int) -> Unit,
    selectedFill: MutableState<FillOptions>,
    selectedColor: MutableIntState,
) {
    // The click lambda reads selectedFill and selectedColor when tapped, so the callback gets the
    // latest choice rather than the values seen at composition.
    PanelTextAction(
        label = stringResource(R.string.artwork_confirm),
        onClick = { onFillConfirm(selectedFill.value, selectedColor.intValue) },
        modifier = Modifier.testTag("fill.confirm"),
        enabled = snapshot.activeLayer.isEditable,
    )
}

// Header with the confirm action, followed by a scrollable white card holding the fill options.
@Composable
private fun FillPanelContent(
    onClose: () -> Unit,
    snapshot: DrawingDocumentSnapshot,
    onFillConfirm: (FillOptions, Int) -> Unit,
    selectedFill: MutableState<FillOptions>,
    selectedColor: MutableIntState,
    colorMenuOpen: MutableState<Boolean>,
    sourceMenuOpen: MutableState<Boolean>,
    layers: List<DrawingLayer>,
    referenceEnabled: Boolean,
    locale: Locale,
    gapMenuOpen: MutableState<Boolean>,
    context: Context,
) {
    // The outer column keeps the header fixed; only the card below it scrolls.
    Column(modifier = Modifier.fillMaxSize().background(drawingPanelBackground)) {
        DrawingPanelHeader(stringResource(R.string.tool_fill), onClose, true) {
            FillPanelHeaderConfirm(snapshot, onFillConfirm, selectedFill, selectedColor)
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
            ) {
                // Receives the same selectedFill and selectedColor states the header's confirm
                // reads, so edits made in the card are what confirm sends.
                FillControls(
                    snapshot,
                    colorMenuOpen,
                    selectedColor,
                    sourceMenuOpen,
                    layers,
                    selectedFill,
                    referenceEnabled,
                    locale,
                    gapMenuOpen,
                    context,
                )
            }
        }
    }
}

// Rows of the fill panel: destination, colour, source, reference, tolerance and gap,
// with the menus the source and gap rows open.
@Composable
private fun FillControls(
    snapshot: DrawingDocumentSnapshot,
    colorMenuOpen: MutableState<Boolean>,
    colorValue: MutableIntState,
    sourceMenuOpen: MutableState<Boolean>,
    layers: List<DrawingLayer>,
    settings: MutableState<FillOptions>,
    referenceEnabled: Boolean,
    locale: Locale,
    gapMenuOpen: MutableState<Boolean>,
    context: Context,
) {
    // Minimum height for the tappable rows.
    val rowHeight = 48.dp
    val padding = 8.dp
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.padding(12.dp)) {
        // The destination is always the active layer. The warning below it appears when that layer
        // cannot be edited.
        Text(stringResource(R.string.fill_destination, layerLabel(snapshot.activeLayer)), Modifier.padding(padding))
        if (!snapshot.activeLayer.isEditable) {
            Text(stringResource(R.string.layer_choose_editable), Modifier.padding(padding), color = MaterialTheme.colorScheme.error)
        }
        HorizontalDivider()
        // Tapping the colour row only raises colorMenuOpen; FillPanel draws the colour dialog from
        // that flag.
        Row(
            Modifier.fillMaxWidth().heightIn(min = rowHeight).clickable { colorMenuOpen.value = true }.padding(padding),
            horizontalArrangement = Arrangement.spacedBy(padding),
            verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.fill_color), Modifier.weight(1f))
            // The swatch builds a Color from the stored ARGB int.
            Box(Modifier.size(26.dp).background(Color(colorValue.value), CircleShape))
            MenuIndicator()
        }
        HorizontalDivider()
        Box {
            Row(Modifier.fillMaxWidth().heightIn(min = rowHeight).clickable { sourceMenuOpen.value = true }.padding(padding), horizontalArrangement = Arrangement.spacedBy(padding), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.fill_source), Modifier.weight(1f))
                val source = settings.value.source
                // The stored source is matched first against the literals active and visible, then
                // against layer ids. An id that no listed layer has is shown as the visible
                // source.
                val sourceText = when {
                    source == "active" -> stringResource(R.string.fill_source_active)
                    source == "visible" -> stringResource(R.string.fill_source_visible)
                    else -> layers.firstOrNull { it.id == source }?.let { layerLabel(it) } ?: stringResource(R.string.fill_source_visible)
                }
                Text(sourceText, Modifier.weight(1f, fill = false))
                MenuIndicator(R.drawable.canvas_focus_down)
            }
            // The menu shares the Box with the row so it is anchored to it.
            DropdownMenu(sourceMenuOpen.value, { sourceMenuOpen.value = false }) { SourceMenuItems(layers, settings, sourceMenuOpen) }
        }
        HorizontalDivider()
        Row(Modifier.fillMaxWidth().padding(padding), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.fill_use_reference), Modifier.weight(1f))
            // Without a reference, the switch shows off and is disabled, but the stored flag keeps
            // its value. It therefore shows on again whenever referenceEnabled is true.
            Switch(checked = settings.value.reference && referenceEnabled, onCheckedChange = { checked ->
                settings.value = settings.value.copy(reference = checked)
            }, enabled = referenceEnabled)
        }
        HorizontalDivider()
        Row(Modifier.fillMaxWidth().padding(padding), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(stringResource(R.string.fill_tolerance), Modifier.weight(1f))
            // Tolerance is stored as a whole number from 0 to 100 and divided by 100 for the
            // percent format, so 25 reads as 25%.
            Text(NumberFormat.getPercentInstance(locale).format(settings.value.tolerance / 100.0))
        }
        // With steps = 0 the slider is continuous; each value is rounded to a whole tolerance,
        // so 42.6 is stored as 43.
        Slider(settings.value.tolerance.toFloat(), { tolerance -> settings.value = settings.value.copy(tolerance = tolerance.roundToInt()) }, valueRange = 0f..100f, steps = 0)
        HorizontalDivider()
        Box {
            Row(
                Modifier.fillMaxWidth().heightIn(min = rowHeight).clickable { gapMenuOpen.value = true }.padding(padding),
                horizontalArrangement = Arrangement.spacedBy(padding),
                verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.fill_gap), Modifier.weight(1f))
                // The row shows the stored gap through the same text the menu items use.
                Text(gapText(context, settings.value.gap))
                MenuIndicator(R.drawable.canvas_focus_down)
            }
            // Picking a gap writes it into the shared options and closes this menu.
            DropdownMenu(gapMenuOpen.value, { gapMenuOpen.value = false }) { GapMenuItems(context, settings, gapMenuOpen) }
        }
    }
}

/**
 * The fill tool's options over the whole window. It starts from the given options and colour;
 * confirm hands back the chosen ones, and closing drops them.
 */
@Composable
fun FillPanel(
    drawing: DrawingDocumentSnapshot,
    initial: FillOptions,
    initialColor: Int,
    hasReference: Boolean,
    onClose: () -> Unit,
    onConfirm: (FillOptions, Int) -> Unit,
) {
    val context = LocalContext.current
    // These states are remembered without keys, so new initial or initialColor values passed in
    // while the panel is open are ignored.
    val selectedFill = remember { mutableStateOf(initial) }
    val selectedColor = remember { mutableIntStateOf(initialColor) }
    val colorMenuOpen = remember { mutableStateOf(false) }
    val sourceMenuOpen = remember { mutableStateOf(false) }
    val gapMenuOpen = remember { mutableStateOf(false) }
    FullScreenDialog(onClose) {
        // Layers are offered from the topmost down, as the layers panel lists them.
        FillPanelContent(
            onClose, drawing, onConfirm, selectedFill, selectedColor, colorMenuOpen, sourceMenuOpen,
            drawing.layers.asReversed(), hasReference, LocalConfiguration.current.locales[0], gapMenuOpen, context,
        )
    }
    // Dismissing the colour dialog keeps the previous colour.
    if (colorMenuOpen.value) {
        // The colour dialog is drawn beside the full-screen dialog. Picking a colour stores it and
        // closes the dialog, and only confirm in the header passes the colour on.
        CustomColorDialog(selectedColor.intValue, { colorMenuOpen.value = false }) {
            selectedColor.intValue = it
            colorMenuOpen.value = false
        }
    }
}

// Close-gaps display text in pixels; zero has its own string rather than going through the px format.
private fun gapText(context: Context, gap: Int): String = when (gap) {
    // Example: a gap of 4 is passed as the format argument of the px string.
    0 -> context.getString(R.string.fill_gap_0)
    else -> context.getString(R.string.fill_gap_px_format, gap)
}

// The two named sources, then every layer by its id; the chosen one carries a check.
@Composable
private fun SourceMenuItems(
    layers: List<DrawingLayer>,
    settings: MutableState<FillOptions>,
    sourceMenuOpen: MutableState<Boolean>,
) {
    // Visible is listed first, then Active, then the layers in the order given, which FillPanel
    // passes topmost first.
    for ((sourceId, labelRes) in listOf(
        FillOptions.Visible to R.string.fill_source_visible,
        FillOptions.Active to R.string.fill_source_active,
    )) {
        // Picking an item stores its source and closes the menu in the same click.
        DropdownMenuItem(
            text = { Text(stringResource(labelRes)) },
            onClick = {
                settings.value = settings.value.copy(source = sourceId)
                sourceMenuOpen.value = false
            },
            trailingIcon = { if (settings.value.source == sourceId) DrawingIcon(R.drawable.nav_check) },
        )
    }
    // Layer items store the layer id, which the source row then resolves back to a label.
    for (layer in layers) {
        DropdownMenuItem(
            text = { Text(layerLabel(layer)) },
            onClick = {
                settings.value = settings.value.copy(source = layer.id)
                sourceMenuOpen.value = false
            },
            trailingIcon = { if (settings.value.source == layer.id) DrawingIcon(R.drawable.nav_check) },
        )
    }
}

// Only 0, 2 and 4 px are offered, the gaps the stored preferences keep.
@Composable
private fun GapMenuItems(
    context: Context,
    settings: MutableState<FillOptions>,
    gapMenuOpen: MutableState<Boolean>,
) {
    // A stored gap outside this list still shows its text in the row, but no item carries the
    // check.
    for (gapValue in listOf(0, 2, 4)) {
        DropdownMenuItem(
            text = { Text(gapText(context, gapValue)) },
            onClick = {
                settings.value = settings.value.copy(gap = gapValue)
                gapMenuOpen.value = false
            },
            trailingIcon = { if (settings.value.gap == gapValue) DrawingIcon(R.drawable.nav_check) },
        )
    }
}
