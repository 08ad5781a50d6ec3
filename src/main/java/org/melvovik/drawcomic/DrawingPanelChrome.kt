/*
 * Draws the shared chrome for the drawing panels: a header, two dialog shells that host it, and
 * small icon and text buttons. The header emits three children, the back capsule, the actions
 * capsule and the title, in that fixed order, and a custom measure policy lays them out.
 * FullScreenSheet wraps FullScreenDialog around a primary or secondary header. DrawingDetailDialog
 * puts a secondary header without the top inset inside a rounded card. PanelInk, PanelButtonSide
 * and drawingPanelBackground keep the buttons, the text and the backgrounds consistent across
 * these pieces.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Public because the header and the FullScreenDialog surface both paint it, so a sheet's header
 * blends into its body.
 */
val drawingPanelBackground = Color(0xFFF2F2F7)
private val PanelInk = Color(0xFF161619)
/**
 * One size governs the IconButton side, the PanelTextAction minimum height and the header's
 * minimum button-row height, so all three line up.
 */
private val PanelButtonSide = 48.dp

/**
 * In secondary mode a back chevron sits in a leading capsule and the smaller title is centred.
 * Otherwise a close button ends the actions capsule and a large title is start-aligned. A null
 * onClose shows neither button.
 */
@Composable
fun DrawingPanelHeader(
    title: String,
    onClose: (() -> Unit)?,
    secondary: Boolean = false,
    backLabel: Int = R.string.panel_back,
    insetTop: Boolean = true,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val typography = MaterialTheme.typography
    Layout(
        modifier = Modifier
            .fillMaxWidth()
            .background(drawingPanelBackground)
            .then(
                if (insetTop) {
                    // Only the top safe-drawing inset is applied, so the header clears the status
                    // bar when its window draws edge to edge.
                    Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        content = {
            Box(contentAlignment = Alignment.TopStart) {
                if (secondary && onClose != null) {
                    PanelCapsule {
                        PanelIconButton(
                            icon = R.drawable.nav_chevron_back,
                            description = stringResource(backLabel),
                            onClick = onClose,
                            modifier = Modifier.testTag("panel.back"),
                        )
                    }
                }
            }
            PanelCapsule {
                // Caller actions come first so the close button always sits at the trailing end of
                // the capsule.
                actions()
                if (!secondary && onClose != null) {
                    PanelIconButton(
                        icon = R.drawable.nav_close,
                        description = stringResource(R.string.close),
                        onClick = onClose,
                        modifier = Modifier.testTag("panel.close"),
                    )
                }
            }
            Text(
                text = title,
                modifier = Modifier
                    .semantics(mergeDescendants = false) { heading() }
                    .testTag("panel.title"),
                color = PanelInk,
                style = if (secondary) typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
                else typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
                textAlign = if (secondary) TextAlign.Center else TextAlign.Start,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        },
        measurePolicy = remember(secondary) {
            // The policy is keyed on secondary because it captures that flag; other parameters
            // only change the children.
            MeasurePolicy { measurables, constraints ->
                val maxWidth = constraints.maxWidth
                val gap = 10.dp.roundToPx()
                // Zeroing the minimums lets each child be narrower or shorter than the header
                // itself.
                val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)
                val back = measurables[0].measure(childConstraints)
                // Actions may take whatever width the back capsule leaves; the maximum is clamped
                // at zero so it never goes negative.
                val actions = measurables[1].measure(
                    childConstraints.copy(maxWidth = (maxWidth - back.width).coerceAtLeast(0)),
                )
                // The gap is reserved only when the actions capsule has width, so an empty capsule
                // costs nothing.
                val actionSpan = actions.width + if (actions.width > 0) gap else 0
                // Secondary mode reserves the wider side on both edges so the centred title stays
                // clear of either capsule. Example with a 10 px gap: back 48 px and actions 96 px
                // give max(58, 106) = 106.
                val sideWidth = if (secondary) maxOf(back.width + gap, actionSpan) else 0
                // Example at 360 px: secondary gives 360 - 106 - 106 = 148. Primary with a 48 px
                // action gives 360 - 0 - 58 = 302, because the empty back box is 0 wide.
                val availableTitle = maxWidth - sideWidth - if (secondary) sideWidth else actionSpan
                // The title moves below the buttons when the space beside them is too narrow for it.
                val titleNeedsOwnRow = availableTitle <= 0 ||
                    (availableTitle < 96.dp.roundToPx() &&
                        availableTitle < measurables[2].maxIntrinsicWidth(constraints.maxHeight))
                // The title wraps to its own row only when there is no space, or when the space is
                // under 96 dp and also narrower than its one-line intrinsic width, so a short
                // title still fits a tight gap. On its own row it gets the full width.
                val title = measurables[2].measure(
                    childConstraints.copy(
                        maxWidth = if (titleNeedsOwnRow) maxWidth else availableTitle,
                    ),
                )
                // The button row is never shorter than 48 dp, even when both capsules are empty.
                val buttonRowHeight = maxOf(
                    PanelButtonSide.roundToPx(),
                    back.height,
                    actions.height,
                )
                val baseHeight = if (titleNeedsOwnRow) buttonRowHeight else maxOf(buttonRowHeight, title.height)
                // On a wrapped layout the header grows by the gap plus the title height below the
                // button row.
                val height = if (titleNeedsOwnRow) {
                    baseHeight + gap + title.height
                } else {
                    baseHeight
                }
                layout(maxWidth, height) {
                    // placeRelative mirrors every x position in right-to-left layouts.
                    back.placeRelative(
                        x = 0,
                        y = (baseHeight - back.height) / 2,
                    )
                    // The actions are pinned flush to the trailing edge.
                    actions.placeRelative(
                        x = maxWidth - actions.width,
                        y = (baseHeight - actions.height) / 2,
                    )
                    // A secondary title is centred across the full width, not within
                    // availableTitle. It clears the buttons because sideWidth is reserved on both
                    // sides.
                    title.placeRelative(
                        x = if (secondary) (maxWidth - title.width) / 2 else 0,
                        y = if (titleNeedsOwnRow) {
                            // The wrapped title starts one gap below the button row. Otherwise it
                            // is centred vertically in the row.
                            baseHeight + gap
                        } else {
                            (baseHeight - title.height) / 2
                        },
                    )
                }
            }
        },
    )
}

/**
 * A card dialog whose header is secondary, so the back chevron and a dismiss request both call
 * onBack. The header skips the top window inset.
 */
@Composable
fun DrawingDetailDialog(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The padding comes before widthIn, so narrow screens keep a 16 dp margin on each side
        // while wide screens cap the card at 460 dp.
        Surface(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .widthIn(max = 460.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = Color.White,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                DrawingPanelHeader(
                    title = title,
                    onClose = onBack,
                    secondary = true,
                    insetTop = false,
                    actions = actions,
                )
                content()
            }
        }
    }
}

/**
 * A panel over the whole window; back or an outside tap calls [onDismissRequest].
 */
@Composable
fun FullScreenDialog(
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Turning off decorFitsSystemWindows lets the surface draw under the system bars; the header's
    // top inset padding then keeps its buttons reachable.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The surface fills the dialog window, and the content is laid out straight inside it.
        Surface(modifier = Modifier.fillMaxSize(), color = drawingPanelBackground, content = content)
    }
}

/**
 * A [FullScreenDialog] under a [DrawingPanelHeader]; secondary puts the back chevron in the header.
 */
@Composable
fun FullScreenSheet(
    title: String,
    onClose: () -> Unit,
    secondary: Boolean? = null,
    content: @Composable () -> Unit,
) {
    // onClose serves both as the dialog's dismiss request and as the header's close or back
    // action.
    FullScreenDialog(onClose) {
        Column {
            // A null secondary counts as false, giving the close-button layout.
            DrawingPanelHeader(title, onClose, secondary == true)
            // The weight makes the content fill whatever height the header leaves.
            Box(Modifier.weight(1f)) { content() }
        }
    }
}

/**
 * The shadow is drawn unclipped and comes before the clip, so it shows outside the pill. The final
 * clip keeps the buttons' ripples inside the rounded shape.
 */
@Composable
private fun PanelCapsule(content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier
            .shadow(2.dp, CircleShape, clip = false)
            .background(
                Brush.verticalGradient(
                    listOf(Color.White, Color(0xFFF8F8FC)),
                ),
                CircleShape,
            )
            .border(1.dp, Color(0xFFE1E1E8), CircleShape)
            .clip(CircleShape),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * A null description makes the icon decorative for accessibility. The tint defaults to the
 * surrounding content colour.
 */
@Composable
fun DrawingIcon(
    icon: Int,
    description: String? = null,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    Icon(
        painter = painterResource(icon),
        contentDescription = description,
        modifier = modifier,
        tint = tint,
    )
}

@Composable
fun PanelIconButton(
    icon: Int,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier.size(PanelButtonSide),
        enabled = enabled,
    ) {
        // The icon is drawn at 23 dp inside the 48 dp touch target. A disabled button dims the ink
        // to 38 percent alpha.
        DrawingIcon(
            icon,
            description,
            Modifier.size(23.dp),
            PanelInk.copy(alpha = if (enabled) 1f else 0.38f),
        )
    }
}

@Composable
fun PanelTextAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    destructive: Boolean = false,
) {
    // Clipping before clickable gives the ripple a pill shape. Padding after clickable keeps the
    // padded area inside the touch target.
    Box(
        modifier = modifier
            .heightIn(min = PanelButtonSide)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Destructive labels use the theme's error colour. Both colours dim to 38 percent alpha
        // when disabled.
        Text(
            text = label,
            color = (if (destructive) MaterialTheme.colorScheme.error else PanelInk)
                .copy(alpha = if (enabled) 1f else 0.38f),
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A small trailing glyph that defaults to a forward chevron and has no content description.
 */
@Composable
fun MenuIndicator(
    icon: Int = R.drawable.nav_chevron_forward,
    modifier: Modifier = Modifier,
    tint: Color = Color(0xFF676771),
) {
    DrawingIcon(icon, modifier = modifier.size(16.dp), tint = tint)
}

@Composable
fun MenuLabel(label: String, indicator: Int = R.drawable.nav_chevron_forward) {
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        // A non-filling weight lets a long label shrink to leave room for the indicator without
        // pushing a short label's indicator to the far end.
        Text(
            label,
            Modifier.weight(1f, fill = false),
        )
        // The indicator takes the current content colour, so it matches the label rather than the
        // default grey.
        MenuIndicator(indicator, tint = LocalContentColor.current)
    }
}
