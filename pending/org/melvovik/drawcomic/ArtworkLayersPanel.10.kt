/*
 * Shows the fill tool's settings in a fixed-size card and keeps them in local state. The panel
 * holds a FillOptions value, a fill colour and the open flags for its menus and dialog. Each
 * control replaces fillOptions with a copy that changes one field. The fill source is a string:
 * "visible", "active" or a layer id. fillSourceLabel turns that string back into button text. The
 * colour dialog sits outside the card and is shown while its flag is set.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import org.melvovik.drawcomic.drawing.DrawingLayer
import org.melvovik.drawcomic.drawing.FillOptions

// Fill tool panel: a fill colour swatch, the fill source and close-gaps menus,
// and the remaining FillOptions controls. The options are held as local state.
@Composable
internal fun FillPanel(
    visibleLayers: List<DrawingLayer>,
    panelWidth: Dp,
    modifier: Modifier = Modifier,
) {
    // Options and colour use remember, so they reset when the composition is recreated, for
    // example after a configuration change. The two menu flags use rememberSaveable and survive
    // that.
    var fillOptions by remember { mutableStateOf(FillOptions()) }
    // The colour is kept as an ARGB Int and starts as opaque black. It is wrapped in Color(...)
    // for the swatch and passed unchanged as the dialog's initial colour.
    var fillColor by remember { mutableIntStateOf(Color.Black.toArgb()) }
    var colorDialogOpen by remember { mutableStateOf(false) }
    var fillSubMenuOpen by rememberSaveable { mutableStateOf(false) }
    var gapMenuOpen by rememberSaveable { mutableStateOf(false) }
    // gapText is a plain local function, not @Composable, so it cannot call stringResource and
    // reads strings through this context instead.
    val context = LocalContext.current

    // Close-gaps display text in pixels.
    fun gapText(gap: Int): String = when (gap) {
        // A gap of 0 gets its own string. Any other value goes into the pixel format, so 4 is
        // formatted with 4.
        0 -> context.getString(R.string.fill_gap_0)
        else -> context.getString(R.string.fill_gap_px_format, gap)
    }

    Card(
        modifier = modifier.size(width = panelWidth, height = FillControlsPanelHeight),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
        shape = RectangleShape,
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
        ) {
            // The padding is removed from both sides, so a 400dp maxWidth with 8dp padding leaves
            // 384dp. Only the source dropdown's width uses this value.
            val contentWidth = maxWidth - (FillControlsPanelPadding * 2)
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .wrapContentHeight()
                    .padding(
                        horizontal = FillControlsPanelPadding,
                        vertical = FillControlsPanelPadding,
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Fill colour swatch, opens the colour dialog
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(Color(fillColor))
                        .clickable { colorDialogOpen = true },
                )

                // Source dropdown
                Box(
                    modifier = Modifier
                        .width((contentWidth * FillControlsSourceWidthFraction).coerceAtLeast(160.dp)),
                ) {
                    // The enclosing Box takes contentWidth times FillControlsSourceWidthFraction,
                    // with a floor of 160dp. At 384dp a fraction of 0.3 gives 115.2dp, which is
                    // raised to 160dp.
                    OutlinedButton(
                        onClick = { fillSubMenuOpen = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The label comes from the stored source string, so it updates whenever
                        // fillOptions.source changes.
                        Text(fillSourceLabel(fillOptions.source, visibleLayers))
                    }
                    DropdownMenu(
                        expanded = fillSubMenuOpen,
                        onDismissRequest = { fillSubMenuOpen = false },
                    ) {
                        // The two fixed sources are always listed first, before the visible
                        // layers.
                        for ((sourceId, labelRes) in listOf(
                            "visible" to R.string.fill_source_visible,
                            "active" to R.string.fill_source_active,
                        )) {
                            // The lambda is cached per sourceId. It reads and writes the delegated
                            // state when it runs, not when it is created, so the cached copy never
                            // works on stale options.
                            val selectThis = remember(sourceId) {
                                {
                                    fillOptions = fillOptions.copy(source = sourceId)
                                    fillSubMenuOpen = false
                                }
                            }
                            DropdownMenuItem(
                                text = {
                                    Text(stringResource(labelRes))
                                },
                                onClick = selectThis,
                                trailingIcon = {
                                    if (fillOptions.source == sourceId) {
                                        // The check mark marks the entry whose id equals the
                                        // current source string.
                                        DrawingIcon(R.drawable.nav_check)
                                    }
                                },
                            )
                        }
                        // Picking a layer stores its id as the source. Only layers in
                        // visibleLayers are offered.
                        for (layer in visibleLayers) {
                            // Keyed on the layer object, so a changed layer gets a new click
                            // lambda.
                            val selectThis = remember(layer) {
                                {
                                    fillOptions = fillOptions.copy(source = layer.id)
                                    fillSubMenuOpen = false
                                }
                            }
                            DropdownMenuItem(
                                text = {
                                    Text(layerLabel(layer))
                                },
                                onClick = selectThis,
                                trailingIcon = {
                                    if (fillOptions.source == layer.id) {
                                        DrawingIcon(R.drawable.nav_check)
                                    }
                                },
                            )
                        }
                    }
                }

                // Expand checkbox
                Row(
                    modifier = Modifier.width(FillControlsExpandWidth),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Toggling sets expand to the box's new state. The box is fixed at 44dp
                    // square.
                    Checkbox(
                        checked = fillOptions.expand,
                        onCheckedChange = {
                            fillOptions = fillOptions.copy(expand = it)
                        },
                        modifier = Modifier.size(44.dp, 44.dp),
                    )
                    Text(stringResource(R.string.fill_expand))
                }

                // Opacity slider
                Column(
                    modifier = Modifier.width(FillControlsOpacityWidth),
                ) {
                    // No key is needed because the lambda reads fillOptions when it is called. The
                    // Float from the slider is truncated, so 57.9 becomes opacity 57.
                    val setOpacity = remember {
                        { v: Float ->
                            fillOptions = fillOptions.copy(opacity = v.toInt())
                        }
                    }
                    Text(
                        "${stringResource(R.string.fill_opacity)} ${fillOptions.opacity}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The thumb position comes from the stored Int, so after each change it sits
                    // on the truncated whole value.
                    Slider(
                        value = fillOptions.opacity.toFloat(),
                        onValueChange = setOpacity,
                        valueRange = 0f..100f,
                    )
                }

                // Close Gaps dropdown
                Box(
                    modifier = Modifier
                        .width(FillControlsGapWidth),
                ) {
                    OutlinedButton(
                        onClick = { gapMenuOpen = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(gapText(fillOptions.gap))
                    }
                    DropdownMenu(
                        expanded = gapMenuOpen,
                        onDismissRequest = { gapMenuOpen = false },
                    ) {
                        // Only gaps of 0, 2 and 4 pixels are offered. Whichever equals
                        // fillOptions.gap gets the check mark.
                        for (gapValue in listOf(0, 2, 4)) {
                            val selectGap = remember(gapValue) {
                                {
                                    fillOptions = fillOptions.copy(gap = gapValue)
                                    gapMenuOpen = false
                                }
                            }
                            DropdownMenuItem(
                                text = {
                                    Text(gapText(gapValue))
                                },
                                onClick = selectGap,
                                trailingIcon = {
                                    if (fillOptions.gap == gapValue) {
                                        DrawingIcon(R.drawable.nav_check)
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    // Choosing a colour stores it and closes the dialog. Dismissing only closes it and leaves
    // fillColor unchanged.
    if (colorDialogOpen) {
        ColorPickerDialog(
            initialColor = fillColor,
            onDismissRequest = { colorDialogOpen = false },
            onColorSelected = { color ->
                fillColor = color
                colorDialogOpen = false
            },
        )
    }
}

@Composable
private fun fillSourceLabel(source: String, layers: List<DrawingLayer>): String = when (source) {
    "visible" -> stringResource(R.string.fill_source_visible)
    "active"  -> stringResource(R.string.fill_source_active)
    else -> {
        val layer = layers.firstOrNull { it.id == source }
        layer?.let { layerLabel(it) } ?: source
    }
}
