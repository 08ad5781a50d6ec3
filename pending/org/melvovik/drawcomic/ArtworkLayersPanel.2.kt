/*
 * Shows a drawing document's layers as a list, topmost first, and lets the user add a layer,
 * select one (which also switches to the Brush tool), rename it, change its opacity, and in edit
 * mode tick several layers and delete them. It also shows an optional reference image that can be
 * tapped to import. The panel never changes the snapshot itself: each edit goes to onSnapshot as a
 * transform function built from the private extension functions below. Opacity drags send false on
 * every step and true once the drag ends, and the other edits send true.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer

@Composable
fun ArtworkLayersPanel(
    snapshot: DrawingDocumentSnapshot,
    getSnapshot: () -> DrawingDocumentSnapshot,
    onSnapshot: (Boolean, (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot) -> Unit,
    returnTool: () -> Unit,
    artwork: Artwork,
    context: Context,
    referenceBitmap: Bitmap?,
    importReference: () -> Unit,
) {
    // Percent format with no decimals, so an opacity of 0.456 is shown as 46%.
    val numberFormat = remember { NumberFormat.getPercentInstance(Locale.CHINA).apply { maximumFractionDigits = 0 } }
    var editing by rememberSaveable { mutableStateOf(false) }
    // Ids of the layers ticked in edit mode; the header toggle and the delete action both reset it
    // to empty.
    var selected by rememberSaveable { mutableStateOf(emptySet<String>()) }
    var titleEditingId by rememberSaveable { mutableStateOf<String?>(null) }
    var sliderEditingId by rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on snapshot, so a new snapshot from the caller replaces it; slider values are read
    // from it, and the end of a drag refreshes it from getSnapshot.
    var liveSnapshot by remember(snapshot) { mutableStateOf(snapshot) }
    Column(
        Modifier
            .fillMaxSize()
            .background(DrawingPanelBackground),
    ) {
        DrawingPanelHeader(
            title = stringResource(R.string.tool_layers),
            onBack = returnTool,
        ) {
            PanelIconButton(R.drawable.nav_plus, stringResource(R.string.layer_add), { onSnapshot(true, DrawingDocumentSnapshot::newLayer); titleEditingId = null }, modifier = Modifier.testTag("layers.add"))
            PanelTextAction(stringResource(if (editing) R.string.artwork_confirm else R.string.keyboard_edit), { editing = !editing; selected = emptySet(); titleEditingId = null }, modifier = Modifier.testTag("layers.edit"))
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("layers.list"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Topmost layer is listed first.
            items(snapshot.layers.asReversed(), key = { it.id }) { layer ->
                val selectedThis = layer.id in selected
                val editingTitle = titleEditingId == layer.id
                val editingSlider = sliderEditingId == layer.id
                var titleText by remember(layer.id, layer.title) { mutableStateOf(layer.title) }
                // The starting value is the opacity of the layer with this id in liveSnapshot,
                // falling back to the row's own opacity and clamped to 0..1. The keys rebuild this
                // state when the opacity or liveSnapshot changes, so the slider picks up the
                // stored value after a drag ends.
                var slider by remember(layer.id, layer.opacity, liveSnapshot) { mutableFloatStateOf((liveSnapshot.layers.firstOrNull { it.id == layer.id }?.opacity ?: layer.opacity).coerceIn(0f, 1f)) }
                // Fades the row background between 0.22 and 0.34 alpha over 140 ms as the layer is
                // ticked or unticked.
                val rowAlpha by animateFloatAsState(
                    targetValue = if (selectedThis) 0.34f else 0.22f,
                    animationSpec = tween(durationMillis = 140),
                    label = "layer_row_alpha",
                )
                Row(
                    modifier = Modifier.fillMaxWidth().clickable {
                        // In edit mode a tap adds or removes this id from the ticked set;
                        // otherwise it selects the layer and switches to the Brush tool.
                        if (editing) selected = if (selectedThis) selected - layer.id else selected + layer.id
                        else onSnapshot(true) { it.copy(selectedLayerId = layer.id, tool = DrawingTool.Brush) }
                    }.background(if (selectedThis) DrawingPanelPressed.copy(alpha = rowAlpha) else DrawingPanelSurface.copy(alpha = rowAlpha), RoundedCornerShape(12.dp)).padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The checkbox sets membership from its new checked value rather than
                    // toggling.
                    if (editing) Checkbox(selectedThis, { selected = if (it) selected + layer.id else selected - layer.id })
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (editingTitle) {
                            // Pressing Done applies the typed title and closes the field;
                            // renameLayer keeps the old title when the text is blank.
                            OutlinedTextField(
                                value = titleText,
                                onValueChange = { titleText = it },
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(onDone = { onSnapshot(true) { it.renameLayer(layer.id, titleText) }; titleEditingId = null }),
                            )
                        } else {
                            // Opens the title field filled with the current title, and outside
                            // edit mode also selects the layer.
                            Text(layer.title, color = DrawingPanelText, modifier = Modifier.clickable { titleEditingId = layer.id; titleText = layer.title; if (!editing) onSnapshot(true) { it.copy(selectedLayerId = layer.id, tool = DrawingTool.Brush) } })
                        }
                        if (editingSlider) {
                            // Each drag step updates the local value and pushes the opacity with
                            // false. On release the slider closes, liveSnapshot is refreshed from
                            // getSnapshot, and only then is the final value pushed with true.
                            Slider(
                                value = slider,
                                onValueChange = { slider = it; onSnapshot(false) { current -> current.setLayerOpacity(layer.id, it) } },
                                onValueChangeFinished = {
                                    sliderEditingId = null
                                    liveSnapshot = getSnapshot()
                                    onSnapshot(true) { current -> current.setLayerOpacity(layer.id, slider) }
                                },
                                valueRange = 0f..1f,
                            )
                        } else {
                            // Shows the local slider value, so 0.5 appears as 50% inside the
                            // layer_opacity_value text.
                            Text(
                                stringResource(R.string.layer_opacity_value, numberFormat.format(slider.toDouble())),
                                color = DrawingPanelMutedText,
                                modifier = Modifier.clickable { sliderEditingId = layer.id; if (!editing) onSnapshot(true) { it.copy(selectedLayerId = layer.id, tool = DrawingTool.Brush) } },
                            )
                        }
                    }
                }
            }
            if (referenceBitmap != null) {
                item(key = "reference") {
                    val referenceOpacity by remember { mutableStateOf<Float?>(null) }
                    Surface(shape = RoundedCornerShape(12.dp), color = Color.White) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Tapping the reference image calls importReference; ContentScale.Fit
                            // keeps the whole image visible across the list width.
                            Image(
                                bitmap = referenceBitmap.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.fillMaxWidth().clickable(onClick = importReference),
                                contentScale = ContentScale.Fit,
                                alpha = referenceOpacity ?: 1f,
                            )
                        }
                    }
                }
            }
        }
        // Enabled only while at least one layer is ticked, and the ticked set is cleared after the
        // delete transform is sent.
        if (editing) TextButton({ onSnapshot(true) { it.deleteLayers(selected) }; selected = emptySet() }, modifier = Modifier.fillMaxWidth().testTag("layers.deleteSelected"), enabled = selected.isNotEmpty()) { Text(stringResource(R.string.layer_delete)) }
    }
}

/**
 * Appends the new layer at the end of the list, which the panel shows at the top, and selects it.
 * The layer is marked as background only when the document had no layers before.
 */
fun DrawingDocumentSnapshot.newLayer(): DrawingDocumentSnapshot {
    val layer = DrawingLayer(id = randomId(), title = "Layer $nextLayerNumber", isBackground = layers.isEmpty())
    return copy(layers = layers + layer, selectedLayerId = layer.id)
}

/**
 * Changes the title of the layer with this id and leaves every other layer as it is; a blank title
 * leaves the old one in place.
 */
private fun DrawingDocumentSnapshot.renameLayer(id: String, title: String): DrawingDocumentSnapshot =
    copy(layers = layers.map { layer ->
        if (layer.id == id) layer.copy(title = title.ifBlank { layer.title })
        else layer
    })

/**
 * Clamps the value to 0..1 before storing it, so 1.3 is stored as 1.0.
 */
private fun DrawingDocumentSnapshot.setLayerOpacity(id: String, opacity: Float): DrawingDocumentSnapshot =
    copy(layers = layers.map { layer ->
        if (layer.id == id) layer.copy(opacity = opacity.coerceIn(0f, 1f))
        else layer
    })

/**
 * Removes every layer whose id is in ids. If no layer is left, a new background layer called
 * "Layer 1" is added so the document never ends up with no layers. The selection is kept unless it
 * was deleted, in which case the first remaining layer (the bottom one) is selected. For example,
 * with layers [A, B, C], B selected and {B, C} deleted, the result is [A] with A selected.
 */
private fun DrawingDocumentSnapshot.deleteLayers(ids: Set<String>): DrawingDocumentSnapshot {
    val remaining = layers.filterNot { it.id in ids }.ifEmpty { listOf(DrawingLayer(randomId(), "Layer 1", true)) }
    val selected = selectedLayerId?.takeUnless { it in ids } ?: remaining.first().id
    return copy(layers = remaining, selectedLayerId = selected)
}

/**
 * Uses a random UUID string so that new layer ids do not collide with the ids the list uses as
 * keys.
 */
private fun randomId(): String = UUID.randomUUID().toString()
