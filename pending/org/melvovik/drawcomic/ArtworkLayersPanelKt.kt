package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.text.NumberFormat
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer

/**
 * Holds the panel's selection, rename and delete-prompt state and passes it, with setters, to the
 * stateless overload shown in the full-screen dialog.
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
    val snapshot = artwork.drawing
    val context = LocalContext.current
    var showPanel by remember { mutableStateOf(false) }
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    var renamingLayerId by remember { mutableStateOf<String?>(null) }
    var renamingLayer by remember { mutableStateOf<DrawingLayer?>(null) }
    var deleteIds by remember { mutableStateOf<Set<String>?>(null) }
    val resources = LocalConfiguration.current
    // Percentages follow the first locale of the current configuration, so the format tracks
    // locale changes on recomposition.
    val percentFormat = NumberFormat.getPercentInstance(resources.locales[0])
    // Gives long-lived callbacks the latest onChange rather than the one captured at first
    // composition.
    val currentOnChange by rememberUpdatedState(onChange)

    // Removes the layers, drops them from the selection and closes the delete prompt.
    fun delete(ids: Set<String>) {
        onChange(true) { it.removeLayers(ids) }
        // Deleted ids leave the selection so it never names layers that no longer exist.
        selectedIds = selectedIds - ids
        deleteIds = null
    }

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
            renamingLayerId = renamingLayerId,
            onRenamingLayerIdChange = { renamingLayerId = it },
            showPanel = showPanel,
            onShowPanelChange = { showPanel = it },
            selectedIds = selectedIds,
            onSelectedIdsChange = { selectedIds = it },
            renamingLayer = renamingLayer,
            onRenamingLayerChange = { renamingLayer = it },
            deleteIds = deleteIds,
            onDeleteIdsChange = { deleteIds = it }
        )
    }
    renamingLayer?.let { layer ->
        var draftName by remember(layer.id) {
            mutableStateOf(drawingLayerName(context, layer))
        }
        DrawingDetailDialog(
            stringResource(R.string.layer_rename),
            { renamingLayer = null },
            {
                TextButton(
                    onClick = {
                        val name = draftName.trim()
                        onChange(true) { current ->
                            current.copy(
                                layers = current.layers.map {
                                    if (it.id == layer.id) {
                                        // A blank or whitespace-only name is stored as null, not
                                        // as an empty string.
                                        it.copy(name = name.takeIf(String::isNotBlank))
                                    } else {
                                        it
                                    }
                                }
                            )
                        }
                        renamingLayer = null
                    }
                ) { Text(stringResource(android.R.string.ok)) }
            }
        ) {
            OutlinedTextField(
                value = draftName,
                onValueChange = { draftName = it },
                label = { Text(stringResource(R.string.name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
    // The prompt counts comic pages whose primary object is placed on any layer being deleted. For
    // example, deleting 2 layers where one holds object A, with one page whose primary object is
    // A, shows count 2 and 1 page.
    deleteIds?.let { ids ->
        AlertDialog(
            onDismissRequest = { deleteIds = null },
            confirmButton = {
                TextButton(
                    onClick = { delete(ids) }
                ) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(onClick = { deleteIds = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.layer_delete_title)) },
            text = {
                val count = ids.size
                val primaryObjectIds = snapshot.pagePlacements.filter { it.layerId in ids }.map { it.objectId }.toSet()
                val comicPageIds = snapshot.comicPages.filter { it.primaryObjectId in primaryObjectIds }.map { it.id }.toSet()
                Text(
                    text = if (comicPageIds.isEmpty()) {
                        // No affected comic pages, so only the layer count is shown.
                        context.getString(R.string.layer_delete_message, count)
                    } else {
                        context.getString(R.string.comic_layer_delete_message, count, comicPageIds.size)
                    }
                )
            }
        )
    }
}
