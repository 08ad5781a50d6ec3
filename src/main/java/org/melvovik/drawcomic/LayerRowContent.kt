/*
 * Draws one row of a drawing's layer list and turns taps, drags and slider moves into edits. The
 * constructor receives the layer, the current snapshot, callbacks and state holders owned by the
 * caller, and `invoke` builds the row from them. The `editing` flag switches the row between two
 * modes: a selection checkbox and drag handle, or lock, visibility and menu buttons. Edits go out
 * through `onChange` as functions from one snapshot to the next. The opacity slider sends changes
 * through `onChange` while it moves and calls `onLayerOpacityCommit` when it stops, and both steps
 * share `drawingBeforeDrag`.
 */
package org.melvovik.drawcomic

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer
import java.text.NumberFormat

/**
 * Plain values such as `checked` and `active` are fixed for one composition, while the
 * `MutableState` holders let handlers read and write state that outlives this instance.
 */
internal class LayerRowContent(
    private val layer: DrawingLayer,
    private val active: Boolean,
    private val drawing: DrawingDocumentSnapshot,
    private val onChange: (Boolean, (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot) -> Unit,
    private val onLayerOpacityCommit: (DrawingDocumentSnapshot) -> Unit,
    private val checked: Boolean,
    private val currentChange: State<(Boolean, (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot) -> Unit>,
    private val editing: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val opacityTarget: MutableState<String?>,
    private val name: String,
    private val percent: NumberFormat,
    private val showMenu: MutableState<Boolean>,
    private val context: Context,
    private val rename: MutableState<DrawingLayer?>,
    private val removal: MutableState<Set<String>>,
    private val drawingBeforeDrag: MutableState<DrawingDocumentSnapshot?>,
) {
    /** One layer row: thumbnail, name and opacity, drag handle or action buttons and menu, and the opacity slider of the active layer. */
    @Composable
    operator fun invoke() {
        // The slider, when shown, sits under the main row inside this column, and the tag with the
        // layer id lets tests find each row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("layers.row.${layer.id}"),
        ) {
            // The row is at least 80dp tall, so rows stay level even when the name takes two
            // lines.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 80.dp)
                    .padding(
                        start = 8.dp,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The cached semantics are rebuilt only when `checked` or `active` changes, and
                // `editing` is passed as a holder rather than a value.
                val selectedSemantics = remember(
                    checked,
                    active,
                ) {
                    LayerSelectedSemantics(
                        checked,
                        active,
                        editing,
                    )
                }
                // The click handler is rebuilt only when `checked`, `layer` or `onChange` changes,
                // and the selection, editing and opacity-target holders go in as holders rather
                // than values.
                val rowClick =
                    remember(checked, layer, onChange) {
                        ToggleLayerSelection(
                            checked,
                            layer,
                            onChange,
                            editing,
                            selectedIds,
                            opacityTarget,
                        )
                    }
                // `weight(1f)` makes this clickable area take the width left after the trailing
                // icons, so a tap on the thumbnail or the name goes to `rowClick`.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .semantics(
                            mergeDescendants = false,
                            properties = selectedSemantics,
                        ).clickable(onClick = rowClick),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (editing.value) {
                        // With a null `onCheckedChange` the checkbox only shows state, and taps
                        // reach the surrounding row's click handler.
                        Checkbox(
                            checked = checked,
                            onCheckedChange = null,
                        )
                    }
                    Box {
                        LayerThumbnail(drawing, layer)
                        // The check badge marks the active layer only outside editing, since in
                        // editing the checkbox shows selection instead.
                        if (active && !editing.value) {
                            SelectionCheck(
                                modifier = Modifier.align(Alignment.TopEnd),
                            )
                        }
                    }
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 10.dp),
                    ) {
                        // The name wraps to at most two lines and then ends in an ellipsis.
                        Text(
                            text = name,
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The opacity is printed with the given `NumberFormat`; a percent instance
                        // shows an opacity of 0.35 as "35%".
                        Text(
                            text = percent.format(
                                layer.opacity,
                            ),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // In editing mode a drag handle replaces the lock, visibility and menu buttons.
                if (editing.value) {
                    val dragIcon =
                        Icons.Outlined.DragHandle
                    val dragDescription = stringResource(R.string.layer_move)
                    val stableId = layer.id
                    // The gesture lambda is rebuilt only for a new `currentChange` or `layer`, and
                    // it reads the callback through the `State` so it can use the latest one
                    // during a drag.
                    val dragGesture: suspend PointerInputScope.() -> Unit =
                        remember(currentChange, layer) { { detectLayerDrag(currentChange, layer) } }
                    // `pointerInput` restarts gesture detection when the layer id or the gesture
                    // lambda changes, and the 44dp box with 10dp padding on each side leaves 24dp
                    // for the icon.
                    Icon(
                        modifier = Modifier
                            .size(44.dp)
                            .padding(
                                10.dp,
                            ).testTag("layers.drag.${layer.id}")
                            .pointerInput(stableId, dragGesture),
                        imageVector = dragIcon,
                        contentDescription = dragDescription,
                    )
                } else {
                    // The lock toggle passes `true` and the transform from
                    // `ToggleLayerLock(layer)` to `onChange`, and the lambda is rebuilt only when
                    // `onChange` or `layer` changes.
                    val lockAction = remember(onChange, layer) { { onChange(true, ToggleLayerLock(layer)) } }
                    IconButton(onClick = lockAction) { LayerLockIcon(layer) }
                    // The visibility handler is built from `onChange` and the layer and is cached
                    // under the same keys as the lock action.
                    val visibilityAction = remember(onChange, layer) { ToggleLayerVisibility(onChange, layer) }
                    IconButton(onClick = visibilityAction) { LayerVisibilityIcon(layer) }
                    Box {
                        // The menu button only sets `showMenu`, and the dropdown's expanded state
                        // reads that same holder, so a tap opens the menu.
                        IconButton(onClick = remember { { showMenu.value = true } }) { ComposableSingletonsArtworkLayersPanel.moreToolsIcon() }
                        DropdownMenu(
                            expanded = showMenu.value,
                            onDismissRequest = remember {
                                {
                                    showMenu.value =
                                        false
                                }
                            },
                        ) {
                            // The menu receives the `showMenu`, `rename`, `removal` and
                            // `selectedIds` holders, so its items can close the menu and write
                            // rename, removal and selection state that the caller keeps.
                            ArtworkLayerCardMenu(
                                layer,
                                onChange,
                                context,
                                name,
                                showMenu,
                                rename,
                                drawing,
                                removal,
                                selectedIds,
                            )
                        }
                    }
                }
            }
            // The opacity slider appears only under the active layer and never in editing mode.
            if (active && !editing.value) {
                // When `opacityTarget` holds "reference", this row shows no slider.
                if (opacityTarget.value != "reference") {
                    val opacityDescription = stringResource(R.string.layer_opacity)
                    // `steps = 0` gives a continuous slider over the default 0 to 1 range, and it
                    // takes its value straight from `layer.opacity`.
                    Slider(
                        modifier = Modifier
                            .padding(
                                horizontal = 16.dp,
                            ).semantics(
                                mergeDescendants = false,
                                properties = remember(opacityDescription) {
                                    LabelSemantics(opacityDescription)
                                },
                            ).testTag(
                                "layers.opacity",
                            ),
                        value = layer.opacity,
                        onValueChange =
                            remember(drawing, onChange) {
                                // The change handler is rebuilt when `drawing` or `onChange`
                                // changes and receives the `drawingBeforeDrag` holder shared with
                                // the commit action.
                                OpacityChangeHandler(
                                    drawing,
                                    onChange,
                                    drawingBeforeDrag,
                                )
                            },
                        steps = 0,
                        onValueChangeFinished =
                            remember(
                                onLayerOpacityCommit,
                            ) {
                                // The commit action gets the same `drawingBeforeDrag` holder as
                                // the change handler, so a snapshot stored during the drag can
                                // reach `onLayerOpacityCommit` when the slider is released.
                                OpacityCommitAction(
                                    onLayerOpacityCommit,
                                    drawingBeforeDrag,
                                )
                            },
                    )
                }
            }
        }
    }
}
