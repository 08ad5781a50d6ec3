/*
 * Shows a focusable popup menu of actions for a lasso selection, placed next to the selection's
 * anchor rectangle and kept inside the viewport minus the insets and an 8 dp margin. The menu's
 * width and height limits come from the viewport first, then a PopupPositionProvider turns the
 * anchor into a window offset. Whether request.pasteAt is set decides between the selection
 * actions and a single Paste entry. Clicks go to onAction, and outside dismissal goes to
 * onDismiss.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import org.melvovik.drawcomic.drawing.LassoAction
import org.melvovik.drawcomic.drawing.LassoMenuRequest
import kotlin.math.roundToInt

@Composable
internal fun LassoContextMenu(
    request: LassoMenuRequest,
    viewport: IntSize,
    insets: IntRect,
    onDismiss: () -> Unit,
    onAction: (LassoAction) -> Unit,
) {
    // The same pixel margin feeds both the size limits and the positioning, so the menu's size and
    // its clamping bounds agree.
    val marginPx = with(LocalDensity.current) { 8.dp.roundToPx() }
    // Usable width is clamped to at least 1 px before toDp and capped at 304 dp; for example, 1080
    // px at a density of 2.75 gives a 22 px margin, and 1036 px (about 377 dp) becomes 304 dp.
    val menuWidth = with(LocalDensity.current) {
        (viewport.width - insets.left - insets.right - marginPx * 2).coerceAtLeast(1).toDp()
    }.coerceAtMost(304.dp)
    // Height has no cap; the column scrolls once its content exceeds this limit.
    val menuMaxHeight = with(LocalDensity.current) {
        (viewport.height - insets.top - insets.bottom - marginPx * 2).coerceAtLeast(1).toDp()
    }
    // Keyed on insets, request and margin, so a new anchor or inset rebuilds the provider instead
    // of reusing stale values.
    val positioning = remember(insets, request, marginPx) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // The anchor's coordinates are added to anchorBounds.left/top, so they are treated
                // as offsets within the popup's parent.
                val anchor = request.anchor
                val minX = insets.left + marginPx
                val minY = insets.top + marginPx
                // coerceAtLeast keeps max from falling below min, because coerceIn throws on an
                // empty range; a popup wider than the free space is pinned to minX.
                val maxX = (windowSize.width - insets.right - marginPx - popupContentSize.width)
                    .coerceAtLeast(minX)
                val maxY = (windowSize.height - insets.bottom - marginPx - popupContentSize.height)
                    .coerceAtLeast(minY)
                // Centers the menu horizontally over the anchor before clamping.
                val centeredX = anchorBounds.left + anchor.centerX().roundToInt() - popupContentSize.width / 2
                val above = anchorBounds.top + anchor.top.roundToInt() - popupContentSize.height - marginPx
                // For example, with a 22 px margin, anchor top 100, anchor bottom 200 and a 300 px
                // menu, above is -222, which is below minY, so below (222) is used if it fits.
                val below = anchorBounds.top + anchor.bottom.roundToInt() + marginPx
                // Prefer placing the menu above the selection; flip below only when above doesn't fit and below does.
                return IntOffset(
                    centeredX.coerceIn(minX, maxX),
                    (if (above >= minY || below > maxY) above else below).coerceIn(minY, maxY),
                )
            }
        }
    }
    // With no paste position the menu offers the selection actions; otherwise it offers only
    // Paste.
    val actions = if (request.pasteAt == null) {
        listOf(
            LassoAction.Cut,
            LassoAction.Copy,
            LassoAction.Delete,
            LassoAction.Duplicate,
            LassoAction.InsertSpaceAbove,
        )
    } else {
        listOf(LassoAction.Paste)
    }
    Popup(
        popupPositionProvider = positioning,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            shadowElevation = 8.dp,
        ) {
            // The min width uses minOf so it never exceeds menuWidth on narrow viewports.
            Column(
                Modifier
                    .testTag("lasso.menu")
                    .widthIn(min = minOf(220.dp, menuWidth), max = menuWidth)
                    .heightIn(max = menuMaxHeight)
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 6.dp),
            ) {
                // The when over each LassoAction pairs a title with an icon; Duplicate reuses the
                // copy icon.
                actions.forEach { action ->
                    val (titleResource, icon) = when (action) {
                        LassoAction.Cut -> R.string.lasso_cut to R.drawable.nav_cut
                        LassoAction.Copy -> R.string.lasso_copy to R.drawable.nav_copy
                        LassoAction.Delete -> R.string.lasso_delete to R.drawable.canvas_trash
                        LassoAction.Duplicate -> R.string.lasso_duplicate to R.drawable.nav_copy
                        LassoAction.InsertSpaceAbove -> R.string.lasso_insert_space_above to R.drawable.nav_insert_space
                        LassoAction.Paste -> R.string.lasso_paste to R.drawable.nav_paste
                    }
                    // onClick only passes the action on; nothing in this menu calls onDismiss.
                    DropdownMenuItem(
                        text = { Text(stringResource(titleResource)) },
                        onClick = { onAction(action) },
                        trailingIcon = { DrawingIcon(icon) },
                    )
                }
            }
        }
    }
}
