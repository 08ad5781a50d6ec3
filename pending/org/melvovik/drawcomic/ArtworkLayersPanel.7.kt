/*
 * Shows a full-screen fill-settings dialog that edits a working copy of the fill options and an
 * ARGB fill color, and returns both only when the check button is pressed. Every control replaces
 * the remembered options with a modified copy, so the caller's values stay untouched until
 * confirmation. The source menu, the mode switch and the pixel sliders all write into that same
 * options value, and some menu choices reset several fields together. A helper formats pixel
 * counts for the labels, giving zero its own wording.
 */
package org.melvovik.drawcomic

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.FillOptions

/**
 * The working values are held in remember blocks with no keys, so they are computed once when the
 * panel first enters composition. Later changes to initial, initialColor, hasBackground or drawing
 * do not reset edits already in progress.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FillPanel(
    drawing: DrawingDocumentSnapshot,
    initial: FillOptions,
    initialColor: Int,
    hasBackground: Boolean,
    onClose: () -> Unit,
    onConfirm: (FillOptions, Int) -> Unit
) {
    // Only visible layers are considered, both when checking the starting source and when
    // resolving the source label below. A hidden layer's id therefore reads as the visible
    // fallback.
    val visibleLayers = drawing.layers.filter { it.visible }
    // Fall back to the "visible" source when the initial source names no visible layer.
    var options by remember {
        // A source that is neither a keyword nor the id of a currently visible layer (a hidden or
        // deleted layer, for example), or the background source without a background, becomes
        // "visible", so the panel never starts on a source it cannot show.
        mutableStateOf(
            if (initial.source == "visible" ||
                initial.source == "active" ||
                hasBackground && initial.source == DrawingDocument.BACKGROUND_SOURCE ||
                visibleLayers.any { it.id == initial.source }
            ) {
                initial
            } else {
                initial.copy(source = "visible")
            }
        )
    }
    // The color is kept apart from the options and is passed next to them as the second argument
    // of onConfirm.
    var colorArgb by remember { mutableIntStateOf(initialColor) }
    var showCustomColorDialog by remember { mutableStateOf(false) }
    var pixelSettingsExpanded by remember { mutableStateOf(false) }
    var sourceExpanded by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]

    FullScreenDialog(onDismissRequest = onClose) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Closing hands nothing back, so every edit made in the panel is dropped.
                IconButton(onClose) { Icon(Icons.Default.Close, null) }
                Text("填充", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                // Confirming only reports the current options and color; the panel does not close
                // itself here, so dismissing it is left to the caller.
                IconButton(onClick = { onConfirm(options, colorArgb) }) {
                    Icon(Icons.Default.Check, null)
                }
            }
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Tapping anywhere on the row sets the flag that shows the color dialog, which is
                // composed at the end of this function rather than inside the full-screen dialog.
                Row(
                    Modifier.clickable { showCustomColorDialog = true },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("颜色")
                    // Color(Int) reads the stored integer as packed ARGB, so the swatch shows
                    // exactly the value that onConfirm will report.
                    Surface(
                        Modifier.size(28.dp),
                        shape = CircleShape,
                        color = Color(colorArgb),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                    ) {}
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("抗锯齿")
                    Spacer(Modifier.weight(1f))
                    Switch(options.antialias, {
                        options = options.copy(antialias = it)
                    })
                }
                Row {
                    Text("填充像素设置")
                    Spacer(Modifier.weight(1f))
                    IconButton({ pixelSettingsExpanded = !pixelSettingsExpanded }) {
                        Icon(
                            if (pixelSettingsExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                            null
                        )
                    }
                }
                // Collapsing this section only hides the sliders; their expand and trim values
                // remain in options and are still confirmed.
                AnimatedVisibility(pixelSettingsExpanded, enter = expandVertically(), exit = shrinkVertically()) {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        Column {
                            Text("扩展")
                            Text("扩展 ${pixelLabel(context, options.expandPixels)}")
                            // A range of 0 to 8 with 7 steps gives nine stops, one per whole
                            // pixel. roundToInt turns the float into an integer, so a reading of
                            // 3.6 is stored as 4.
                            Slider(options.expandPixels.toFloat(), {
                                options = options.copy(expandPixels = it.roundToInt())
                            }, valueRange = 0f..8f, steps = 7)
                        }
                        Column {
                            Text("修剪")
                            Text("修剪 ${pixelLabel(context, options.trimPixels)}")
                            Slider(options.trimPixels.toFloat(), {
                                options = options.copy(trimPixels = it.roundToInt())
                            }, valueRange = 0f..8f, steps = 7)
                        }
                    }
                }
                ExposedDropdownMenuBox(
                    sourceExpanded,
                    { sourceExpanded = !sourceExpanded }
                ) {
                    // The label is derived from options.source. The active keyword uses a string
                    // resource and the background id gets a fixed label. Any other value is
                    // matched by id against the visible layers, and when nothing matches, as with
                    // "visible", the generic visible label is shown.
                    OutlinedTextField(
                        when (options.source) {
                            "active" -> stringResource(R.string.fill_source_active)
                            DrawingDocument.BACKGROUND_SOURCE -> "停在背景上"
                            else -> visibleLayers.firstOrNull { it.id == options.source }?.name ?: "可见"
                        },
                        {},
                        readOnly = true,
                        label = { Text("填充源") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(sourceExpanded) },
                        modifier = Modifier.menuAnchor().fillMaxWidth()
                    )
                    DropdownMenu(sourceExpanded, { sourceExpanded = false }) {
                        // Choosing the first-layer step sets the gap to 0 and the mode to
                        // colorRect, and leaves the source as it was.
                        DropdownMenuItem(
                            { Text("首次") },
                            { options = options.copy(step = "first", gapPixels = 0, mode = "colorRect"); sourceExpanded = false }
                        )
                        // Each stop entry sets the stop-before-gap step with its gap and resets
                        // the source to visible. A gap of 0 also forces colorRect mode; any other
                        // gap keeps the current mode, so picking 64 while the mode is "source"
                        // leaves it "source".
                        listOf(0, 16, 32, 64, 128, 256).forEach { value ->
                            DropdownMenuItem(
                                { Text("停 ${pixelLabel(context, value)}") },
                                {
                                    options = options.copy(
                                        step = "stopBeforeGap",
                                        gapPixels = value,
                                        source = "visible",
                                        mode = if (value == 0) "colorRect" else options.mode
                                    )
                                    sourceExpanded = false
                                }
                            )
                        }
                        // The background entry is offered only when a background exists. It
                        // changes the source alone, keeping the step, gap and mode.
                        if (hasBackground) {
                            DropdownMenuItem(
                                { Text("停在背景上") },
                                {
                                    options = options.copy(source = DrawingDocument.BACKGROUND_SOURCE)
                                    sourceExpanded = false
                                }
                            )
                        }
                    }
                }
                Row {
                    // The switch is on only for "source" mode, and turning it off always writes
                    // "shape". A colorRect mode set by the menu therefore shows as off and becomes
                    // "shape" after the switch is toggled on and off again.
                    Text(if (options.mode == "source") "从源填充" else "填充形状")
                    Spacer(Modifier.weight(1f))
                    Switch(options.mode == "source", {
                        options = options.copy(mode = if (it) "source" else "shape")
                    })
                }
                Text(
                    "• “首次”仅填充当前图层透明 ∩ 首个不透明层的透明\n• “停 N 像素”的 N = 0 等同原点击填充；N > 0 把已有像素也视为边界\n• 连续梯形扩张在每个不透明层后扣除其图像，层间透明像素也作为边界；停 N 像素把已有像素当作上一层填满后取差集\n• 本图层刷新：每扩张一层重采样画中画并立即混合",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
    // Dismissing the color dialog keeps the previous color, while confirming it stores the picked
    // value and closes it. Either way the fill panel itself stays open.
    if (showCustomColorDialog) {
        CustomColorDialog(colorArgb, { showCustomColorDialog = false }) {
            colorArgb = it
            showCustomColorDialog = false
        }
    }
}

/**
 * Zero maps to its own resource string instead of a count. Because of this, a slider at 0 and the
 * "stop 0" menu entry both show that wording, while any other value, such as 16, is formatted into
 * the pixel-count string.
 */
private fun pixelLabel(context: Context, value: Int): String {
    return if (value == 0) context.getString(R.string.fill_gap_off)
    else context.getString(R.string.canvas_pixel_count, value)
}
