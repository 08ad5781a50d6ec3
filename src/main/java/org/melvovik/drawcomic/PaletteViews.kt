/*
 * Renders the colour palettes: a header row, round colour dots, the brush sheet's custom palette
 * strip, a full-screen editor for that palette, and a floating palette that can be dragged over
 * the canvas. Colours come in as lists of `PaletteEntry` or plain ARGB ints, and every change goes
 * back out through callbacks. The editor never changes its list in place; it passes a new list to
 * `onChange`. A dot counts as selected when its ARGB value equals `selected`, so duplicate colours
 * all show as selected. `FloatingPalette` clamps its stored position to the safe area and reports
 * corrected positions through `onMove`.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
internal fun PaletteHeader(title: String, onPin: () -> Unit, onEdit: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // `weight(1f)` lets the title take all leftover width, which pushes the icon buttons to
        // the end of the row.
        Text(title, Modifier.weight(1f), color = Color.Gray, style = MaterialTheme.typography.titleSmall)
        // The pin button's spoken label is formatted with the palette title, so each pinned
        // palette is announced by name.
        IconButton(onClick = onPin, modifier = Modifier.size(44.dp)) { DrawingIcon(R.drawable.nav_pin, stringResource(R.string.palette_pin_format, title)) }
        if (onEdit != null) IconButton(onClick = onEdit, modifier = Modifier.size(44.dp)) { DrawingIcon(R.drawable.nav_edit, stringResource(R.string.sheet_edit_palette)) }
    }
}

@Composable
internal fun PaletteDot(argb: Int, selected: Boolean, onClick: () -> Unit, onRemove: (() -> Unit)? = null) {
    Box(
        Modifier
            .size(44.dp)
            .semantics { this.selected = selected }
            .combinedClickable(
                onLongClickLabel = if (onRemove != null) stringResource(R.string.palette_remove_color) else null,
                onLongClick = onRemove,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here: the light grey ring is drawn at the 32dp edge, the 2dp
        // padding leaves a gap, and only then is the colour clipped and filled as a smaller disc.
        Box(
            Modifier
                .size(32.dp)
                .border(1.dp, Color.LightGray, CircleShape)
                .padding(2.dp)
                .clip(CircleShape)
                .background(Color(argb)),
        )
        // The check badge sits at the top-end corner, pulled 3dp inward on each axis.
        if (selected) SelectionCheck(Modifier.align(Alignment.TopEnd).offset(x = (-3).dp, y = 3.dp))
    }
}

/**
 * The brush sheet's colours: the custom palette under its header, with buttons that add a colour
 * and edit the palette.
 */
@Composable
internal fun CustomPaletteColors(colors: List<PaletteEntry>, selected: Int, onSelect: (Int) -> Unit, onPin: () -> Unit, onAdd: () -> Unit, onEdit: () -> Unit) {
    Column {
        PaletteHeader(stringResource(R.string.sheet_custom_palette), onPin)
        Row(Modifier.fillMaxWidth().testTag("palette.custom").horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            // These dots get no `onRemove`, so long-press does nothing here; removal happens only
            // in `CustomPaletteEditor`.
            colors.forEach { entry ->
                PaletteDot(entry.argb, selected == entry.argb, { onSelect(entry.argb) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both button contents use the shared lambdas declared below, not lambdas created
            // here.
            TextButton(onClick = onAdd, content = addColorContent)
            IconButton(onClick = onEdit, content = editPaletteIcon)
        }
    }
}

/**
 * Each lambda is built once, so every caller and recomposition gets the same instance.
 */
private val editPaletteIcon: @Composable () -> Unit = {
    DrawingIcon(
        R.drawable.nav_sliders,
        stringResource(R.string.sheet_edit_palette),
    )
}

/**
 * The receiver is `RowScope` because this is passed as a `TextButton`'s content; the label is
 * followed by a plus indicator.
 */
private val addColorContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.palette_add_color))
    MenuIndicator(R.drawable.nav_plus)
}

/**
 * 取色板编辑：全屏展示当前颜色，可添加自定义色。
 */
@Composable
internal fun CustomPaletteEditor(
    colors: List<PaletteEntry>,
    onChange: (List<PaletteEntry>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Controls whether the add-colour dialog is shown; both dismiss and submit set it back to
    // false.
    var adding by remember { mutableStateOf(false) }

    FullScreenSheet(stringResource(R.string.sheet_edit_palette), onDismiss, true) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Text(stringResource(R.string.palette_edit_hint), style = MaterialTheme.typography.bodyMedium)
            // Each cell is at least 52dp wide, so the column count follows the available width.
            LazyVerticalGrid(GridCells.Adaptive(52.dp), modifier = Modifier.padding(top = 12.dp)) {
                // Keying by `id` keeps item identity stable when an entry is removed. `colors -
                // entry` builds a new list without the first element equal to `entry`. Taps do
                // nothing, and dots are never marked selected in the editor.
                items(colors, key = { it.id }) { entry ->
                    PaletteDot(entry.argb, false, onClick = {}, onRemove = { onChange(colors - entry) })
                }
                // Spanning `maxLineSpan` puts the add button on its own full-width row after the
                // last colour.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        Button(onClick = { adding = true }) { Text(stringResource(R.string.palette_add_custom)) }
                    }
                }
            }
        }
    }
    // The dialog opens on the last palette colour, or on black when the palette is empty.
    // Submitting appends a new entry built from the chosen ARGB value.
    if (adding) {
        CustomColorDialog(
            initialArgb = colors.lastOrNull()?.argb ?: android.graphics.Color.BLACK,
            onDismiss = { adding = false },
            onSubmit = { onChange(colors + PaletteEntry(argb = it)); adding = false },
        )
    }
}

/**
 * 悬浮取色面板：可拖动，位置限制在安全区域内，未指定位置时置于底部居中。
 */
@Composable
internal fun FloatingPalette(
    colors: List<Int>, selected: Int, canvasSize: IntSize,
    safeLeft: Float, safeTop: Float, safeRight: Float, safeBottom: Float,
    position: Offset?, onMove: (Offset) -> Unit, onSelect: (Int) -> Unit, onCustomColor: () -> Unit, onClose: () -> Unit,
) {
    // `width` is in dp, while the min/max bounds and offsets are in pixels, so `density` converts
    // between them.
    val density = LocalDensity.current.density
    // Example: a 1080px canvas with no insets at density 2.75 gives 1080/2.75 − 32 ≈ 360.7dp. That
    // is below the 440dp cap and above the 180dp floor, so it stays 360.7dp.
    val width = minOf(440f, (canvasSize.width - safeLeft - safeRight) / density - 32f).coerceAtLeast(180f)
    val minX = 16f * density + safeLeft
    // `coerceAtLeast(minX)` keeps the range non-empty on narrow canvases, since `coerceIn` throws
    // when the maximum is below the minimum. The same holds for `maxY`.
    val maxX = (canvasSize.width - safeRight - (width + 16) * density).coerceAtLeast(minX)
    val minY = safeTop + 8f * density
    // Keeps the panel's top at least 160dp above the safe bottom edge.
    val maxY = (canvasSize.height - safeBottom - 160f * density).coerceAtLeast(minY)
    fun clamp(offset: Offset) = Offset(offset.x.coerceIn(minX, maxX), offset.y.coerceIn(minY, maxY))
    // With no stored position, the panel is centred horizontally at `maxY`. In the example, (1080
    // − 360.7·2.75)/2 ≈ 44px, which equals `minX` (16·2.75).
    val clamped = clamp(position ?: Offset((canvasSize.width - width * density) / 2f, maxY))
    // Reruns when the canvas or the insets change. It writes back only a stored position that
    // clamping moved, so after `onMove` the two match and the effect does not repeat. It is
    // skipped before the canvas has a size.
    LaunchedEffect(canvasSize, safeLeft, safeRight, safeTop, safeBottom) {
        if (canvasSize.width > 0 && canvasSize.height > 0 && position != null && position != clamped) onMove(clamped)
    }
    // The gesture coroutine restarts only on its keys, so it reads the callback and position
    // through these holders to see their latest values.
    val latestMove = rememberUpdatedState(onMove)
    val latestPosition = rememberUpdatedState(clamped)
    // Holds the in-progress drag offset; when null, the panel sits at `clamped`. The offset lambda
    // reads it during placement.
    val localPosition = remember { mutableStateOf<Offset?>(null) }
    // The panel's layout coordinates and the colour strip's root bounds are recorded for the drag
    // code, which compares them with pointer positions.
    val layoutCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val colorViewportBounds = remember { mutableStateOf<Rect?>(null) }
    Row(
        Modifier.offset { val p = localPosition.value ?: clamped; IntOffset(p.x.roundToInt(), p.y.roundToInt()) }
            .width(width.dp).height(72.dp).testTag("palette.floating").onGloballyPositioned { layoutCoordinates.value = it }
            .pointerInput(canvasSize, safeLeft, safeRight, safeTop, safeBottom) { awaitEachGesture {
                // Presses on the colour strip are left to its horizontal scroll and the dot
                // clicks unless they move mostly vertically; positions are compared in root
                // coordinates, as the strip's bounds are.
                floatingPaletteDrag(latestPosition, layoutCoordinates, colorViewportBounds, localPosition, latestMove, minX, maxX, minY, maxY)
            } }.clip(RoundedCornerShape(18.dp)).background(Color(0x9EF2F2F7)).border(1.dp, Color.LightGray.copy(alpha = .24f), RoundedCornerShape(18.dp)).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Takes the width left after the two control buttons and scrolls horizontally when the
        // dots overflow.
        Row(
            Modifier.weight(1f).height(44.dp).onGloballyPositioned { colorViewportBounds.value = it.boundsInRoot() }.testTag("palette.colors").horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            colors.forEach { argb ->
                PaletteDot(argb, selected == argb, { onSelect(argb) })
            }
        }
        // The eyedropper button opens custom colour picking through `onCustomColor`.
        Box(Modifier.size(CanvasControlSide).clickable(role = Role.Button, onClick = onCustomColor), contentAlignment = Alignment.Center) {
            DrawingIcon(R.drawable.nav_eyedropper, stringResource(R.string.palette_custom_color), Modifier.size(26.dp))
        }
        // This button calls `onClose` and is labelled with the `palette_remove` string.
        Box(Modifier.size(CanvasControlSide).clickable(role = Role.Button, onClick = onClose), contentAlignment = Alignment.Center) {
            DrawingIcon(R.drawable.nav_close, stringResource(R.string.palette_remove), Modifier.size(26.dp))
        }
    }
}
