package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer

private const val LAYER_THUMB_SIZE = 60
private const val LAYER_THUMB_CORNER = 6

@Composable
private fun LayerThumbnail(snapshot: DrawingDocumentSnapshot, layer: DrawingLayer) {
    // Re-render when strokes or PDF resource change; opacity changes don't re-render thumbnail.
    val thumbnail = produceState<Bitmap?>(initialValue = null, layer.strokes, layer.pdf) {
        // An empty layer yields null, which leaves only the checkerboard showing.
        value = if (layer.hasContent) {
            // Rendering runs off the main thread. The thumbnail stays blank until the bitmap
            // arrives.
            withContext(Dispatchers.Default) { renderLayerThumbnail(snapshot, layer) }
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
        // Reading the state into a local lets the null check smart-cast it.
        val thumbnailBitmap = thumbnail.value
        if (thumbnailBitmap != null) {
            // Opacity is applied here as draw-time alpha, so the cached bitmap stays valid when
            // only opacity changes.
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

@Composable
fun ReferenceHistoryPanel(
    history: Map<String, ArtworkReference>,
    onClose: () -> Unit,
    onSelect: (ArtworkReference) -> Unit,
    onClear: () -> Unit,
) {
    // The content receives this state so it can ask for the confirmation dialog below.
    val confirmClear = remember { mutableStateOf(false) }
    FullScreenDialog(onClose) {
        referenceHistoryContent(
            onClose = onClose,
            history = history,
            onSelect = onSelect,
            showDialog = confirmClear,
        )
    }
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onClear()
                        confirmClear.value = false
                    },
                ) {
                    Text(text = stringResource(R.string.trash_reference_history_short))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear.value = false }) {
                    Text(text = stringResource(R.string.action_cancel))
                }
            },
            title = { Text(text = stringResource(R.string.trash_reference_history_short)) },
        )
    }
}
