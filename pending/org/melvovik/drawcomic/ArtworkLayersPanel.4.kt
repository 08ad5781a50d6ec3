package org.melvovik.drawcomic

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import org.melvovik.drawcomic.R
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer

private const val REFERENCE_TARGET = "reference"

private typealias RemoveLayers = (Boolean, (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot) -> Unit

private fun toggleReferenceSelection(
    referenceTarget: MutableState<String?>
) {
    // Picking the reference again clears the selection.
    setReferenceSelection(referenceTarget, if (referenceSelection(referenceTarget) == REFERENCE_TARGET) null else REFERENCE_TARGET)
}

private fun onOpacityChanged(
    artwork: Artwork,
    onReferenceOpacityChange: (Float) -> Unit,
    referenceOpacityPreview: MutableState<Float?>,
    opacity: Float
) {
    // The preview keeps the opacity from before the drag began. It is set only on the first
    // change, so later changes during the same drag never overwrite the starting value.
    if (referenceOpacity(referenceOpacityPreview) == null) {
        setReferenceOpacity(referenceOpacityPreview, artwork.referenceOpacity)
    }
    onReferenceOpacityChange(opacity)
}

private fun onOpacityCommitted(
    referenceOpacityPreview: MutableState<Float?>,
    onReferenceOpacityCommit: (Float, Float) -> Unit,
    artwork: Artwork
) {
    // A null preview means no change happened since the last commit. In that case no before/after
    // pair is reported.
    val previousOpacity = referenceOpacity(referenceOpacityPreview)
    if (previousOpacity != null) {
        onReferenceOpacityCommit(previousOpacity, artwork.referenceOpacity)
    }
    // Resetting the preview lets the next drag capture its own starting opacity.
    setReferenceOpacity(referenceOpacityPreview, null)
}

// Selected layers that have content are only removed after the user confirms.
private fun confirmRemoval(
    state: DrawingDocumentSnapshot,
    selection: MutableState<Set<String>?>,
    pendingRemoval: MutableState<Set<String>?>,
    onDrawingContentChange: RemoveLayers
) {
    val drawingLayers = state.layers
    if (drawingLayers.isNotEmpty()) {
        // Confirmation is needed only if at least one selected layer has content. Selections made
        // up only of empty layers are deleted at once, as is any selection when the document has
        // no layers.
        val needsConfirmation = drawingLayers.any { layer ->
            layer.id in selectedLayerIds(selection) && layer.hasContent
        }
        if (needsConfirmation) {
            // The selection is parked in pendingRemoval instead of being deleted.
            setSelectedLayerIds(pendingRemoval, selectedLayerIds(selection))
            return
        }
    }
    deleteLayers(onDrawingContentChange, selection, pendingRemoval, selectedLayerIds(selection))
}

@Composable
private fun RemoveButtonLabel(selectedIds: MutableState<Set<String>?>) {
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
    onDrawingContentChange: RemoveLayers,
    layer: DrawingLayer,
    name: MutableState<String>,
    detailLayer: MutableState<DrawingLayer?>
) {
    PanelTextAction(
        text = stringResource(R.string.artwork_confirm),
        onClick = {
            onDrawingContentChange(true) {
                // The name is trimmed, and a blank result becomes null. For example, " Ink "
                // becomes "Ink", and "   " becomes null.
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
    OutlinedTextField(
        value = detailName(name),
        onValueChange = { setDetailName(name, it.take(LAYER_NAME_MAX_LENGTH)) },
        label = { Text(stringResource(R.string.layer_name)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(16.dp)
    )
}

private fun clearSelection(selectedIds: MutableState<Set<String>?>) {
    setSelectedLayerIds(selectedIds, null)
}

@Composable
private fun RemovalDialogTitle(selectedIds: Set<String>) {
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
    val layerNames = state.layers
        .filter { layer -> layer.id in selectedIds }
        .joinToString(", ") { layer -> drawingLayerName(context, layer) }
    // The extra note is added only when the number of selected ids equals the layer count.
    val message = if (selectedIds.size == state.layers.size) {
        "$layerNames\n${stringResource(R.string.layer_remove_all_keeps_empty)}"
    } else {
        layerNames
    }
    Text(message)
}

@Composable
private fun RemovalDialogConfirmButton(
    onDrawingContentChange: RemoveLayers,
    selectedIds: Set<String>,
    selection: MutableState<Set<String>?>,
    pendingRemoval: MutableState<Set<String>?>
) {
    TextButton(
        onClick = {
            deleteLayers(onDrawingContentChange, selection, pendingRemoval, selectedIds)
        }
    ) {
        Text(stringResource(R.string.layer_remove_confirm))
    }
}

@Composable
private fun RemovalDialogCancelButton(selectedIds: MutableState<Set<String>?>) {
    TextButton(onClick = { clearSelection(selectedIds) }) {
        Text(stringResource(R.string.layer_remove_cancel))
    }
}

private const val LAYER_NAME_MAX_LENGTH = 128
