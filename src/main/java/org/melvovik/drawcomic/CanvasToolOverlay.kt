/*
 * Lays out the drawing canvas's floating controls over the safe drawing area and switches between
 * a full set and a smaller focused set. OverlayControls measures its space with BoxWithConstraints
 * and picks landscape or portrait spacing. It places a side column in the top corner opposite the
 * command dock and an action row at the bottom center. Outside focus mode it also adds an undo,
 * redo and clear column in the bottom corner on the dock side. When the side column or the action
 * row would not fit, that group scrolls. Every button comes from CanvasIconButton or
 * CanvasBrushButton, which publish selection and state text through semantics and pass each tap to
 * a caller-supplied lambda.
 */
package org.melvovik.drawcomic

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale
import org.melvovik.drawcomic.model.DrawingBrush
import org.melvovik.drawcomic.model.PhoneCommandDockSide
import org.melvovik.drawcomic.model.ReferenceDisplayMode

/**
 * Default square side of every overlay control, the upper bound for bottom action buttons, and the
 * per-item unit in the side column's overflow estimate.
 */
val CanvasControlSide = 54.dp
/**
 * Side of the glyph inside each icon button, used for both the shadow copy and the foreground
 * copy.
 */
private val CanvasGlyphSide = 30.dp

/**
 * Stateless overlay: every decision comes from the parameters, and every tap is forwarded to a
 * lambda. A null temporaryTool marks the brush as the active tool.
 */
@Composable
@Suppress("LongParameterList")
internal fun OverlayControls(
    layerCount: Int,
    referenceMode: ReferenceDisplayMode,
    hasReference: Boolean,
    isFocused: Boolean,
    isLassoSelected: Boolean,
    onToggleFocus: () -> Unit,
    onOpenArtworkCenter: () -> Unit,
    onOpenLayers: () -> Unit,
    phoneDockSide: PhoneCommandDockSide,
    temporaryTool: TemporaryTool?,
    displayedBrush: DrawingBrush,
    inkColorArgb: Int,
    isShowingSizePanel: Boolean,
    onToggleReferenceMode: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onClear: () -> Unit,
    onShowPicker: () -> Unit,
    onShowBrushSheet: () -> Unit,
    onToggleSizePanel: () -> Unit,
    onToggleEraser: () -> Unit,
    onToggleLasso: () -> Unit,
    onExitTool: () -> Unit,
    onExport: () -> Unit,
    onMoreTools: () -> Unit
) {
    // The constraints are read after the safe drawing insets are applied, so maxWidth and
    // maxHeight exclude system bars and cutouts.
    BoxWithConstraints(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        val isLandscape = maxWidth > maxHeight
        val horizontalPadding = if (isLandscape) 2.dp else 12.dp
        val sideSpacing = if (isLandscape) 1.dp else 6.dp
        val actionSpacing = if (isLandscape) 4.dp else 8.dp
        // In portrait the history column sits 92dp plus 18dp, which is 110dp, above the bottom
        // edge, clear of the action row. In landscape it sits 10dp up.
        val phoneCommandBottomPadding = if (isLandscape) 10.dp else 92.dp + 18.dp
        val isCommandDockTrailing = phoneDockSide == PhoneCommandDockSide.Trailing
        // The temporary tool gets a sidebar exit button only when showsInSidebar accepts the
        // current focus state.
        val activeSideTool = temporaryTool?.takeIf { it.showsInSidebar(isFocused) }
        // The count is 2 in focus mode (focus toggle plus the reference slot) or 5 otherwise
        // (adding layers, artwork center and more), plus one for an active side tool.
        val sideItemCount = (if (isFocused) 2 else 5) + (if (activeSideTool == null) 0 else 1)
        // Leaves room for one control plus 8dp below the column. For example, a maxHeight of 400dp
        // gives 338dp, and six items need 6×54 + 5×6 = 354dp, so the column scrolls.
        val sideMaximumHeight = (maxHeight - CanvasControlSide - 8.dp).coerceAtLeast(0.dp)
        val sideOverflows =
            CanvasControlSide * sideItemCount + sideSpacing * (sideItemCount - 1) > sideMaximumHeight
        // A trailing command dock puts this column at TopStart, so the two groups never share a
        // side.
        Column(
            Modifier
                .align(if (isCommandDockTrailing) Alignment.TopStart else Alignment.TopEnd)
                .padding(start = horizontalPadding, top = 2.dp, end = horizontalPadding)
                .then(
                    if (sideOverflows) {
                        // heightIn must come before verticalScroll so the scroll gets a bounded
                        // viewport. Otherwise the column would measure at its full content height.
                        Modifier.heightIn(max = sideMaximumHeight).verticalScroll(rememberScrollState())
                    } else {
                        Modifier
                    }
                ),
            verticalArrangement = Arrangement.spacedBy(sideSpacing),
            horizontalAlignment = Alignment.Start
        ) {
            CanvasIconButton(
                if (isFocused) R.drawable.canvas_focus_down else R.drawable.canvas_focus_up,
                stringResource(
                    if (isFocused) {
                        R.string.canvas_exit_focus_mode
                    } else {
                        R.string.canvas_enter_focus_mode
                    }
                ),
                modifier = Modifier.alpha(0.90f),
                testTag = "canvas.focusMode",
                onClick = onToggleFocus
            )
            // && binds tighter than ||, so the Spacer appears when the reference is already in the
            // corner, or when there is no reference in focus mode. The Spacer keeps the slot so
            // the buttons below do not shift, which matches the item count used for overflow.
            if (hasReference && referenceMode == ReferenceDisplayMode.Corner || !hasReference && isFocused) {
                Spacer(Modifier.size(CanvasControlSide))
            } else {
                CanvasIconButton(
                    R.drawable.ic_reference_to_corner,
                    stringResource(
                        if (hasReference) {
                            R.string.content_description_reference_toggle
                        } else {
                            R.string.trace_picker_title
                        }
                    ),
                    testTag = "canvas.referenceMode",
                    onClick = onToggleReferenceMode
                )
            }
            if (!isFocused) {
                // Digits follow the first configured locale, so the badge and the spoken count use
                // local numerals.
                val numberFormat = NumberFormat.getIntegerInstance(LocalConfiguration.current.locales[0])
                val numericLayerCount = numberFormat.format(layerCount)
                CanvasIconButton(
                    R.drawable.canvas_layers,
                    stringResource(R.string.tool_layers),
                    testTag = "canvas.layers",
                    cornerBadge = if (layerCount > 100) "${numberFormat.format(100)}+" else numericLayerCount,
                    stateLabel = numericLayerCount,
                    onClick = onOpenLayers
                )
                CanvasIconButton(
                    R.drawable.canvas_folder,
                    stringResource(R.string.artwork_center),
                    testTag = "artwork.center",
                    onClick = onOpenArtworkCenter
                )
                CanvasIconButton(
                    R.drawable.canvas_more,
                    stringResource(R.string.tools_more),
                    testTag = "canvas.moreTools",
                    onClick = onMoreTools
                )
            }
            // Tapping the active tool's button exits the tool. The test tag lowercases the name
            // with Locale.ROOT so it does not change with the device language.
            activeSideTool?.let { tool ->
                CanvasIconButton(
                    tool.icon,
                    stringResource(tool.title),
                    isSelected = true,
                    testTag = "canvas.active.${tool.name.lowercase(Locale.ROOT)}",
                    stateLabel = stringResource(R.string.tool_exit_hint),
                    onClick = onExitTool
                )
            }
        }
        // The action row gets the full width minus 12dp and splits it evenly across the slots.
        val actionWidth = (maxWidth - 12.dp).coerceAtLeast(0.dp)
        // Six slots in focus mode (undo, redo, brush, size, eraser, lasso) and five otherwise
        // (brush, size, eraser, picker, export).
        val actionSlots = if (isFocused) 6 else 5
        // Each button is clamped between 48dp and 54dp. For example, a 500dp width gives 488/5 =
        // 97.6dp, clamped to 54dp, while 260dp in focus mode gives 41.3dp, raised to 48dp.
        val actionSize = (actionWidth / actionSlots).coerceIn(48.dp, CanvasControlSide)
        val actionRequired = actionSize * actionSlots
        // The row overflows only when the 48dp floor pushes the total past the width. In the 260dp
        // case, 6×48 = 288dp exceeds 248dp, so the row scrolls.
        val actionOverflows = actionRequired > actionWidth
        // Leftover width is spread across the gaps and capped at 10dp. A negative remainder after
        // overflow becomes 0. For example, (488 − 270)/4 = 54.5dp is capped to 10dp.
        val actionGap = ((actionWidth - actionRequired) / (actionSlots - 1)).coerceIn(0.dp, 10.dp)
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 4.dp)
                .then(if (actionOverflows) Modifier.horizontalScroll(rememberScrollState()) else Modifier),
            horizontalArrangement = Arrangement.spacedBy(actionGap),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In focus mode the history column is hidden, so undo and redo move into this row at
            // the shared action size.
            if (isFocused) {
                HistoryButtons(onUndo, onRedo, actionSize)
            }
            // The brush shows as selected whenever no temporary tool is active.
            CanvasBrushButton(
                displayedBrush,
                inkColorArgb,
                temporaryTool == null,
                actionSize,
                onShowBrushSheet
            )
            CanvasIconButton(
                R.drawable.canvas_size,
                stringResource(R.string.tool_size),
                isShowingSizePanel,
                testTag = "canvas.strokeSize",
                side = actionSize,
                onClick = onToggleSizePanel
            )
            // The eraser shows as selected only while the temporary tool is the eraser.
            CanvasIconButton(
                R.drawable.ic_tool_eraser,
                stringResource(R.string.tool_eraser),
                temporaryTool == TemporaryTool.Eraser,
                testTag = "canvas.eraser",
                side = actionSize,
                onClick = onToggleEraser
            )
            if (isFocused) {
                CanvasIconButton(
                    R.drawable.ic_tool_lasso,
                    stringResource(R.string.tool_lasso),
                    isLassoSelected,
                    testTag = "canvas.lasso",
                    side = actionSize,
                    onClick = onToggleLasso
                )
            } else {
                CanvasIconButton(
                    R.drawable.canvas_gallery,
                    stringResource(R.string.trace_picker_title),
                    testTag = "canvas.templatePicker",
                    side = actionSize,
                    onClick = onShowPicker
                )
                CanvasIconButton(
                    R.drawable.canvas_share,
                    stringResource(R.string.export_title),
                    testTag = "canvas.export",
                    side = actionSize,
                    onClick = onExport
                )
            }
        }
        // Sits on the dock side, the corner opposite the side column.
        if (!isFocused) {
            Column(
                Modifier
                    .align(if (isCommandDockTrailing) Alignment.BottomEnd else Alignment.BottomStart)
                    .padding(
                        start = horizontalPadding,
                        end = horizontalPadding,
                        bottom = phoneCommandBottomPadding
                    ),
                verticalArrangement = Arrangement.spacedBy(actionSpacing),
                horizontalAlignment = Alignment.Start
            ) {
                // Uses the default full control side, not the computed action size, because this
                // column does not share the row's width budget.
                HistoryButtons(onUndo, onRedo)
                CanvasIconButton(
                    R.drawable.canvas_trash,
                    stringResource(R.string.command_clear),
                    testTag = "canvas.clear",
                    onClick = onClear
                )
            }
        }
    }
}

/**
 * Emits two sibling buttons into whatever Row or Column calls it, so the caller's arrangement
 * spaces them.
 */
@Composable
private fun HistoryButtons(onUndo: () -> Unit, onRedo: () -> Unit, side: Dp = CanvasControlSide) {
    CanvasIconButton(
        R.drawable.canvas_undo,
        stringResource(R.string.command_undo),
        testTag = "canvas.undo",
        side = side,
        onClick = onUndo
    )
    CanvasIconButton(
        R.drawable.canvas_redo,
        stringResource(R.string.command_redo),
        testTag = "canvas.redo",
        side = side,
        onClick = onRedo
    )
}

/**
 * Square tappable icon with an optional selection check, corner badge and spoken state label. The
 * description goes only to the foreground glyph.
 */
@Composable
@Suppress("LongParameterList")
private fun CanvasIconButton(
    @DrawableRes iconRes: Int,
    description: String,
    isSelected: Boolean = false,
    modifier: Modifier = Modifier,
    testTag: String? = null,
    cornerBadge: String? = null,
    stateLabel: String? = null,
    side: Dp = CanvasControlSide,
    onClick: () -> Unit
) {
    // The semantics block is remembered on the values it captures, so it is rebuilt only when they
    // change. The state description is set only when a label is given.
    val selectedState: SemanticsPropertyReceiver.() -> Unit = remember(isSelected, stateLabel) {
        {
            selected = isSelected
            if (stateLabel != null) stateDescription = stateLabel
        }
    }
    // Size is applied first so the test tag, semantics and click target all cover the same square.
    Box(
        modifier
            .size(side)
            .then(if (testTag == null) Modifier else Modifier.testTag(testTag))
            .semantics(properties = selectedState)
            .clickable(
                interactionSource = null,
                indication = ripple(bounded = false, radius = 23.dp),
                role = Role.Button,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // A white copy offset by 2dp sits behind the black glyph, which keeps the icon readable on
        // light or dark artwork. Passing a null description to the copy leaves one label per
        // button.
        DrawingIcon(iconRes, null, Modifier.offset(2.dp, 2.dp).size(CanvasGlyphSide), Color.White)
        DrawingIcon(iconRes, description, Modifier.size(CanvasGlyphSide), Color.Black)
        if (isSelected) {
            // The check is inset 3dp from the top-end corner so it stays inside the button bounds.
            SelectionCheck(Modifier.align(Alignment.TopEnd).offset((-3).dp, 3.dp))
        }
        // The badge is nudged outward past the top-end corner onto a translucent black pill so it
        // reads over any icon.
        cornerBadge?.let { badge ->
            Text(
                text = badge,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(2.dp, 1.dp)
                    .background(Color.Black.copy(alpha = 0.54f), CircleShape)
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
        }
    }
}

/**
 * Brush tile in the action row. Its shape and selection state use the same semantics and click
 * pattern as CanvasIconButton.
 */
@Composable
private fun CanvasBrushButton(
    brush: DrawingBrush,
    inkColor: Int,
    isSelected: Boolean,
    side: Dp,
    onClick: () -> Unit
) {
    // The description keeps the fixed brush-color title; the selected brush name is the state description.
    val description = stringResource(R.string.sheet_brush_color_title)
    val stateLabel = stringResource(brush.titleRes)
    // Keyed on all three captured values, so a brush change updates the spoken state without
    // rebuilding on unrelated recompositions.
    val selectedState: SemanticsPropertyReceiver.() -> Unit = remember(description, isSelected, stateLabel) {
        {
            contentDescription = description
            selected = isSelected
            stateDescription = stateLabel
        }
    }
    Box(
        Modifier
            .size(side)
            .testTag("canvas.brushControls")
            .semantics(properties = selectedState)
            .clickable(
                interactionSource = null,
                indication = ripple(bounded = false, radius = 23.dp),
                role = Role.Button,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The glyph receives the ink color and the selection state directly, so the tile's look
        // follows the active brush and color.
        BrushTipGlyph(brush, inkColor, isSelected, true)
    }
}
