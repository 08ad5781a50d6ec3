/*
 * Draws one row of the layer list for a lazy list. invoke looks up the layer at the given index,
 * checks whether it is the document's active layer and whether its id is in the shared selection,
 * and wraps a LayerRowContent in a white rounded surface. State that every row shares, such as
 * selection, the editing flag, the opacity target and the rename and removal targets, is held by
 * the class and passed through unchanged. Per-row state, meaning whether the menu is open and the
 * snapshot before a drag, is created with remember inside invoke, so each row keeps its own.
 */
package org.melvovik.drawcomic

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer

internal class LayerItemContent(
    private val items: List<DrawingLayer>,
    private val drawing: DrawingDocumentSnapshot,
    private val selectedIds: MutableState<Set<String>>,
    private val onChange: (Boolean, (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot) -> Unit,
    private val onLayerOpacityCommit: (DrawingDocumentSnapshot) -> Unit,
    private val currentChange: State<(Boolean, (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot) -> Unit>,
    private val editing: MutableState<Boolean>,
    private val opacityTarget: MutableState<String?>,
    private val percent: NumberFormat,
    private val context: Context,
    private val rename: MutableState<DrawingLayer?>,
    private val removal: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val layer = items[index]
        // Active and selected are separate: a layer can be active without being checked, and
        // checked without being active.
        val isActive = layer.id == drawing.activeLayerId
        val isSelected = layer.id in selectedIds.value
        val label = layerLabel(layer)
        // remember keeps this value across recompositions of this row only, so opening one row's
        // menu leaves the others closed.
        val menuOpen = remember { mutableStateOf(false) }
        // Starts null and is handed to the row as drawingBeforeDrag.
        val pendingValue = remember { mutableStateOf<DrawingDocumentSnapshot?>(null) }

        Surface(
            shape = RoundedCornerShape(12.dp),
            color = Color.White,
        ) {
            // The trailing () calls the constructed row object to emit its content.
            LayerRowContent(
                layer = layer,
                active = isActive,
                drawing = drawing,
                onChange = onChange,
                onLayerOpacityCommit = onLayerOpacityCommit,
                checked = isSelected,
                currentChange = currentChange,
                editing = editing,
                selectedIds = selectedIds,
                opacityTarget = opacityTarget,
                name = label,
                percent = percent,
                showMenu = menuOpen,
                context = context,
                rename = rename,
                removal = removal,
                drawingBeforeDrag = pendingValue,
            )()
        }
    }
}
