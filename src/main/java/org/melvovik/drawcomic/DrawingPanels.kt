/*
 * Shows a full-screen panel of tool entries, grouped by ToolGroup, either as a grid of fixed cells
 * or as a list of rows with title and help text, and maps each brush to its tip drawable. Every
 * cell writes its bounds in root coordinates into a map kept per group. When a long-press drag
 * ends, the pointer's position is tested against those rectangles to pick the entry it was dropped
 * on. The new order goes out through onReorder without any local copy, so the caller must pass the
 * updated list back as order. Taps go to onTool, and the entry whose temporary tool equals active
 * gets a check badge and selected semantics.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.melvovik.drawcomic.model.DrawingBrush
import org.melvovik.drawcomic.model.EraserBehavior
import org.melvovik.drawcomic.model.PhoneCommandDockSide

/**
 * A 14dp green check on a white circle, with no content description, placed over the top-end
 * corner of a selected tool icon.
 */
@Composable
fun SelectionCheck(modifier: Modifier = Modifier) = Icon(Icons.Default.CheckCircle, null, modifier.size(14.dp).background(Color.White, CircleShape), tint = Color(0xFF39AA54))

@Composable
fun MoreToolsPanel(order: List<ToolEntry>, dock: PhoneCommandDockSide, eraser: EraserBehavior, active: TemporaryTool?, onReorder: (List<ToolEntry>) -> Unit, onTool: (ToolEntry) -> Unit, onSettings: () -> Unit, onClose: () -> Unit) {
    // Layout mode is held only by this composition. Toggling it also drops the bounds maps,
    // because they are remembered with grid as a key.
    var grid by remember { mutableStateOf(true) }
    FullScreenDialog(onClose) {
        Column(Modifier.fillMaxSize()) {
            DrawingPanelHeader(stringResource(R.string.tools_more), onClose) {
                PanelIconButton(
                    if (grid) R.drawable.nav_list else R.drawable.nav_grid,
                    stringResource(if (grid) R.string.tools_show_list else R.string.tools_show_grid),
                    { grid = !grid },
                    Modifier.testTag("tools.layout")
                )
                PanelIconButton(R.drawable.nav_settings, stringResource(R.string.tool_settings), onSettings, Modifier.testTag("tools.settings"))
            }
            Column(
                Modifier.fillMaxSize().background(drawingPanelBackground).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Every group is drawn, even one with no entries in order, which then shows only
                // its title. A divider comes before each group except the first.
                ToolGroup.entries.forEach { group ->
                    if (group != ToolGroup.entries.first()) HorizontalDivider()
                    Text(stringResource(group.title), style = MaterialTheme.typography.titleMedium)
                    val entries = order.filter { it.group == group }
                    // This is a plain map, not state, so writes from onGloballyPositioned never
                    // trigger recomposition. Keying it on grid discards rectangles measured in the
                    // other layout. Entries that leave the composition keep their last rectangle.
                    val bounds = remember(group, grid) { mutableMapOf<ToolEntry, Rect>() }
                    // The pointerInput coroutine restarts only when entry or grid changes. These
                    // holders let it read the latest order and callback instead of the values
                    // captured when it started.
                    val currentOrder = rememberUpdatedState(order)
                    val currentReorder = rememberUpdatedState(onReorder)
                    BoxWithConstraints(Modifier.fillMaxWidth()) {
                        // As many 58dp cells with 8dp spacing as fit into the width
                        val columns = if (grid) ((maxWidth.value + 8) / 66).toInt().coerceAtLeast(1) else 1
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            entries.chunked(columns).forEach { rowEntries ->
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                    rowEntries.forEach { entry ->
                                        key(entry) {
                                            var dragging by remember { mutableStateOf(false) }
                                            // Only entries that have a temporary tool can be
                                            // selected, so an entry without one is never marked,
                                            // even when active is null.
                                            val selected = entry.temporary != null && entry.temporary == active
                                            val size = if (grid) Modifier.size(58.dp) else Modifier.fillMaxWidth().heightIn(min = 60.dp)
                                            Row(
                                                size
                                                    .onGloballyPositioned { bounds[entry] = it.boundsInRoot() }
                                                    .background(if (dragging) MaterialTheme.colorScheme.primaryContainer else Color.White, RoundedCornerShape(12.dp))
                                                    .semantics {
                                                        if (entry.temporary != null) this.selected = selected
                                                    }
                                                    .testTag("tools.item.${entry.name}")
                                                    .pointerInput(entry, grid) {
                                                        // target follows the pointer in root coordinates.
                                                        // The start point is local to the cell, so the
                                                        // cell's recorded top-left is added to it. Drag
                                                        // deltas are then summed onto it. If no bounds were
                                                        // recorded yet, the origin is zero.
                                                        var target = Offset.Zero
                                                        // The drag begins only after a long press, so a
                                                        // short tap still reaches clickable. Consuming each
                                                        // change keeps the movement from reaching other
                                                        // handlers.
                                                        detectDragGesturesAfterLongPress(
                                                            onDragStart = { point -> dragging = true; target = (bounds[entry]?.topLeft ?: Offset.Zero) + point },
                                                            onDragEnd = {
                                                                dragging = false
                                                                val destination = bounds.entries
                                                                    .firstOrNull { it.key.group == entry.group && it.key != entry && it.value.contains(target) }
                                                                    ?.key
                                                                if (destination != null) {
                                                                    // A destination is found only within the same group
                                                                    // and never the dragged entry itself. A drop outside
                                                                    // every recorded cell leaves the order unchanged.
                                                                    val values = currentOrder.value.toMutableList()
                                                                    // Both indices come from the same current list, so
                                                                    // each is found as long as the caller's order still
                                                                    // holds both entries.
                                                                    val fromIndex = values.indexOf(entry)
                                                                    val toIndex = values.indexOf(destination)
                                                                    // Removing first and then inserting at the
                                                                    // destination's old index puts the entry after the
                                                                    // target when moving forward and before it when
                                                                    // moving back. Dropping A on C in [A, B, C, D] gives
                                                                    // [B, C, A, D]. Dropping D on B gives [A, D, B, C].
                                                                    values.removeAt(fromIndex)
                                                                    values.add(toIndex, entry)
                                                                    // The list is only reported. The panel shows the new
                                                                    // order once the caller recomposes it with that list
                                                                    // as order.
                                                                    currentReorder.value(values)
                                                                }
                                                            },
                                                            onDragCancel = { dragging = false },
                                                            onDrag = { change, amount -> change.consume(); target += amount }
                                                        )
                                                    }
                                                    .clickable { onTool(entry) }
                                                    .padding(if (grid) 0.dp else 12.dp),
                                                horizontalArrangement = if (grid) Arrangement.Center else Arrangement.spacedBy(12.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                // Grid cells have no visible text, so the title goes
                                                // to the icon as its label. List rows pass null
                                                // because the title is shown beside the icon.
                                                val label = if (grid) stringResource(entry.title) else null
                                                // The Dock, Keyboard and EraserBehavior icons
                                                // reflect the current dock side and eraser mode.
                                                // Every other entry takes its icon from its
                                                // temporary tool, and requireNotNull throws if that
                                                // tool is missing.
                                                val iconRes = when (entry) {
                                                    ToolEntry.Dock -> if (dock == PhoneCommandDockSide.Leading) R.drawable.canvas_dock_left else R.drawable.canvas_dock_right
                                                    ToolEntry.Keyboard -> R.drawable.nav_keyboard
                                                    ToolEntry.EraserBehavior ->
                                                        if (eraser == EraserBehavior.Partial) R.drawable.canvas_erase_area
                                                        else R.drawable.canvas_erase_stroke
                                                    else -> requireNotNull(entry.temporary).icon
                                                }
                                                // The 34dp box leaves room around the 27dp icon for
                                                // the check badge aligned to its top-end corner.
                                                Box(Modifier.size(34.dp), contentAlignment = Alignment.Center) {
                                                    DrawingIcon(iconRes, label, Modifier.size(27.dp))
                                                    if (selected) SelectionCheck(Modifier.align(Alignment.TopEnd))
                                                }
                                                // Title, help text and the menu indicator appear
                                                // only in list mode. Weight 1 lets the text take the
                                                // row width left over after the icon.
                                                if (!grid) {
                                                    Column(Modifier.weight(1f)) {
                                                        Text(stringResource(entry.title), fontWeight = FontWeight.Medium)
                                                        Text(stringResource(entry.help), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                                    }
                                                    // && binds tighter than ||, so Keyboard always shows
                                                    // the indicator, while Fill shows it only when Fill
                                                    // is not the active tool.
                                                    if (entry == ToolEntry.Keyboard || entry == ToolEntry.Fill && !selected) MenuIndicator()
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Expression-bodied when over the brush enum, so it must stay exhaustive and a new DrawingBrush
 * fails to compile until it is mapped here. Eraser reuses the eraser tool icon instead of a brush
 * tip.
 */
fun brushTip(brush: DrawingBrush) = when (brush) {
    DrawingBrush.Pencil -> R.drawable.brush_tip_pencil
    DrawingBrush.Watercolor -> R.drawable.brush_tip_watercolor
    DrawingBrush.Crayon -> R.drawable.brush_tip_crayon
    DrawingBrush.GelPen -> R.drawable.brush_tip_gel_pen
    DrawingBrush.TechnicalPen -> R.drawable.brush_tip_technical_pen
    DrawingBrush.GPen -> R.drawable.brush_tip_g_pen
    DrawingBrush.ChiselMarker -> R.drawable.brush_tip_chisel_marker
    DrawingBrush.Airbrush -> R.drawable.brush_tip_airbrush
    DrawingBrush.InkPen -> R.drawable.brush_tip_ink_pen
    DrawingBrush.FeltMarker -> R.drawable.brush_tip_felt_marker
    DrawingBrush.ReedPen -> R.drawable.brush_tip_reed_pen
    DrawingBrush.Eraser -> R.drawable.ic_tool_eraser
}
