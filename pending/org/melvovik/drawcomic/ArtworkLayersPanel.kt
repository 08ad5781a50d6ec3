package org.melvovik.drawcomic

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer
import org.melvovik.drawcomic.drawing.PdfLayerRole

/** Produces a new layer above the active PDF/drawing layer and selects it for editing. */
fun DrawingDocumentSnapshot.newLayer(): DrawingDocumentSnapshot = with(this) {
    // maxOf throws on an empty list; removeLayers never leaves one. Numbers 1, 2, 5 give 6.
    val layer = DrawingLayer(number = layers.maxOf { it.number } + 1)
    val activeIndex = layers.indexOfFirst { it.id == activeLayerId }
    // A missing active id gives index -1, so the new layer goes in at index 0.
    copy(layers = layers.add(activeIndex + 1, layer), activeLayerId = layer.id)
}

/** Removes selected layers while preserving a non-empty document. */
fun DrawingDocumentSnapshot.removeLayers(ids: Set<String>): DrawingDocumentSnapshot {
    val remaining = layers.filterNot { it.id in ids }.toPersistentList()
    // Removing every layer yields a fresh default layer.
    if (remaining.isEmpty()) {
        val fallback = DrawingLayer()
        return copy(layers = persistentListOf(fallback), activeLayerId = fallback.id)
    }
    val active = remaining.firstOrNull { it.id == activeLayerId }
        // Removing the active layer falls back to the layer before it, or else the last editable layer.
        ?: run {
            val oldIndex = layers.indexOfFirst { it.id == activeLayerId }
            // An old index of 0 or -1 gives -1 or -2, which is clamped to 0, so the first
            // remaining layer becomes the candidate.
            val candidate = remaining[(oldIndex - 1).coerceIn(0..remaining.lastIndex)]
            if (candidate.isEditable) candidate else remaining.findLast { it.isEditable } ?: candidate
        }
    return copy(layers = remaining, activeLayerId = active.id)
}

private fun DrawingDocumentSnapshot.moveLayer(id: String, direction: Int): DrawingDocumentSnapshot {
    val oldIndex = layers.indexOfFirst { it.id == id }
    val newIndex = (oldIndex + direction).coerceIn(0..layers.lastIndex)
    // An unknown id, or a move past either end after clamping, returns the snapshot unchanged.
    return if (oldIndex < 0 || oldIndex == newIndex) {
        this
    } else {
        val layer = layers[oldIndex]
        copy(layers = layers.removeAt(oldIndex).add(newIndex, layer))
    }
}

/** Localizes generated layer/page names while preserving names supplied by the user. */
@Composable
fun layerLabel(layer: DrawingLayer): String = layer.name ?: when (layer.pdf?.role) {
    PdfLayerRole.Page -> stringResource(R.string.import_pdf_page)
    PdfLayerRole.Image -> stringResource(R.string.import_pdf_image)
    PdfLayerRole.Paths -> stringResource(R.string.import_pdf_paths)
    null -> stringResource(R.string.layer_default_name, layer.number)
}

/**
 * PDF role strings also receive layer.number; String.format ignores surplus arguments.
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
