/*
 * Fills a layer card's dropdown menu with the actions for one layer. Every item first closes the
 * menu by clearing showMenu. Rename only records the layer in shared state. Every other item
 * passes onChange a function that builds a new document snapshot from the one it receives. Removal
 * also updates the shared removal and selection sets before it asks for the document change.
 */
package org.melvovik.drawcomic

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer

/**
 * Each edit passes true as the first onChange argument, while the opacity slider passes false
 * during a drag. The transform lambdas work on the snapshot that onChange hands them, not on the
 * drawing parameter.
 */
@Composable
internal fun ColumnScope.ArtworkLayerCardMenu(
    layer: DrawingLayer,
    onChange: (Boolean, (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot) -> Unit,
    context: Context,
    name: String,
    showMenu: MutableState<Boolean>,
    rename: MutableState<DrawingLayer?>,
    drawing: DrawingDocumentSnapshot,
    removal: MutableState<Set<String>>,
    selectedIds: MutableState<Set<String>>,
) {
    // Renaming only stores the layer in rename state for other UI to pick up. No document change
    // happens here.
    DropdownMenuItem(
        text = ComposableSingletonsArtworkLayersPanel.layerRenameText,
        onClick = {
            showMenu.value = false
            rename.value = layer
        },
        trailingIcon = ComposableSingletonsArtworkLayersPanel.renameIcon,
    )
    // The duplicate's name is built by substituting name into the layer_copy_name resource through
    // context. This happens at click time, because stringResource can only be called during
    // composition.
    DropdownMenuItem(
        text = ComposableSingletonsArtworkLayersPanel.layerDuplicateText,
        onClick = {
            showMenu.value = false
            onChange(true) { doc ->
                doc.duplicateLayer(layer.id, context.getString(R.string.layer_copy_name, name))
            }
        },
        trailingIcon = ComposableSingletonsArtworkLayersPanel.copyIcon,
    )
    // The toggle flips the visible value captured when this card was composed. layer.copy keeps
    // every other field, including the id that replaceLayer gets.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.layer_toggle_visibility)) },
        onClick = {
            showMenu.value = false
            onChange(true) { doc -> doc.replaceLayer(layer.copy(visible = !layer.visible)) }
        },
        trailingIcon = { Icon(Icons.Default.Visibility, contentDescription = null) },
    )
    // This works the same way as visibility, flipping the captured locked flag on a copy of the
    // layer.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.layer_toggle_lock)) },
        onClick = {
            showMenu.value = false
            onChange(true) { doc -> doc.replaceLayer(layer.copy(locked = !layer.locked)) }
        },
        trailingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
    )
    // Up is towards the top of the list, that is a higher index; moves stop at either end.
    DropdownMenuItem(
        text = ComposableSingletonsArtworkLayersPanel.layerMoveUpText,
        onClick = {
            showMenu.value = false
            onChange(true) { doc -> doc.moveLayer(layer.id, 1) }
        },
        trailingIcon = ComposableSingletonsArtworkLayersPanel.arrowUpIcon,
    )
    // Down passes -1 to moveLayer, the opposite step of the up item above.
    DropdownMenuItem(
        text = ComposableSingletonsArtworkLayersPanel.layerMoveDownText,
        onClick = {
            showMenu.value = false
            onChange(true) { doc -> doc.moveLayer(layer.id, -1) }
        },
        trailingIcon = ComposableSingletonsArtworkLayersPanel.arrowDownIcon,
    )
    // With several layers selected the item removes all of them, as its label says; else this one.
    DropdownMenuItem(
        text = {
            Text(
                if (selectedIds.value.size > 1) stringResource(R.string.layer_remove_selected)
                else stringResource(R.string.layer_remove)
            )
        },
        onClick = {
            showMenu.value = false
            val ids = if (selectedIds.value.size > 1) selectedIds.value else setOf(layer.id)
            // Mark the layers for the removal animation and drop them from the selection.
            removal.value = removal.value + ids
            selectedIds.value = selectedIds.value - ids
            onChange(true) { doc -> doc.removeLayers(ids) }
        },
        trailingIcon = ComposableSingletonsArtworkLayersPanel.trashIcon,
    )
}
