package org.melvovik.drawcomic

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.melvovik.drawcomic.R
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer
import org.melvovik.drawcomic.drawing.FillSettings
import java.text.NumberFormat
import java.util.Locale

// Rows of the fill panel: destination, colour, source, reference, tolerance and gap,
// with the menus the source and gap rows open.
@Composable
private fun fillControls(
    snapshot: DrawingDocumentSnapshot,
    colorMenuOpen: MutableState<Boolean>,
    colorValue: MutableIntState,
    sourceMenuOpen: MutableState<Boolean>,
    layers: List<DrawingLayer>,
    settings: MutableState<FillSettings>,
    referenceEnabled: Boolean,
    locale: Locale,
    gapMenuOpen: MutableState<Boolean>,
    context: Context,
) {
    val rowHeight = 48.dp
    val padding = 8.dp
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.padding(12.dp)) {
        Text(stringResource(R.string.fill_destination, layerLabel(snapshot.activeLayer)), Modifier.padding(padding))
        // This is only a warning: the controls below stay usable while the active layer is not
        // editable.
        if (!snapshot.activeLayer.isEditable) {
            Text(stringResource(R.string.layer_choose_editable), Modifier.padding(padding), color = MaterialTheme.colorScheme.error)
        }
        HorizontalDivider()
        Row(
            Modifier.fillMaxWidth().heightIn(min = rowHeight).clickable { colorMenuOpen.value = true }.padding(padding),
            horizontalArrangement = Arrangement.spacedBy(padding),
            verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.fill_color), Modifier.weight(1f))
            Box(Modifier.size(26.dp).background(Color(colorValue.value), CircleShape))
            MenuIndicator()
        }
        HorizontalDivider()
        // The Box holds the row and its DropdownMenu together so the menu opens anchored to this
        // row.
        Box {
            Row(Modifier.fillMaxWidth().heightIn(min = rowHeight).clickable { sourceMenuOpen.value = true }.padding(padding), horizontalArrangement = Arrangement.spacedBy(padding), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.fill_source), Modifier.weight(1f))
                val source = settings.value.source
                // The source is "active", "visible" or a layer id. An id that matches no entry in
                // layers is labelled as the visible source.
                val sourceText = when {
                    source == "active" -> stringResource(R.string.fill_source_active)
                    source == "visible" -> stringResource(R.string.fill_source_visible)
                    else -> layers.firstOrNull { it.id == source }?.let { layerLabel(it) } ?: stringResource(R.string.fill_source_visible)
                }
                // With fill = false, a long layer label takes only the width it needs next to the
                // weighted title.
                Text(sourceText, Modifier.weight(1f, fill = false))
                MenuIndicator(R.drawable.canvas_focus_down)
            }
            DropdownMenu(sourceMenuOpen.value, { sourceMenuOpen.value = false }) { sourceMenuItems(layers, settings, sourceMenuOpen) }
        }
        HorizontalDivider()
        Row(Modifier.fillMaxWidth().padding(padding), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.fill_use_reference), Modifier.weight(1f))
            // The switch shows on only when reference is stored true and referenceEnabled holds.
            // The stored flag is left alone while the switch is disabled, so it shows on again
            // once referenceEnabled returns.
            Switch(checked = settings.value.reference && referenceEnabled, onCheckedChange = { checked ->
                settings.value = settings.value.copy(reference = checked)
            }, enabled = referenceEnabled)
        }
        HorizontalDivider()
        Row(Modifier.fillMaxWidth().padding(padding), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(stringResource(R.string.fill_tolerance), Modifier.weight(1f))
            // Tolerance is stored on a 0 to 100 scale, but the percent formatter expects a
            // fraction, so 35 becomes 0.35 and shows as "35%" in an English locale.
            Text(NumberFormat.getPercentInstance(locale).format(settings.value.tolerance / 100.0))
        }
        // With steps = 0 the slider is continuous, so tolerance can hold fractions such as 42.6.
        // The percent text rounds these for display, showing "43%".
        Slider(settings.value.tolerance, { tolerance -> settings.value = settings.value.copy(tolerance = tolerance) }, valueRange = 0f..100f, steps = 0)
        HorizontalDivider()
        Box {
            Row(
                Modifier.fillMaxWidth().heightIn(min = rowHeight).clickable { gapMenuOpen.value = true }.padding(padding),
                horizontalArrangement = Arrangement.spacedBy(padding),
                verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.fill_gap), Modifier.weight(1f))
                Text(gapText(context, settings.value.gap))
                MenuIndicator(R.drawable.canvas_focus_down)
            }
            DropdownMenu(gapMenuOpen.value, { gapMenuOpen.value = false }) { gapMenuItems(context, settings, gapMenuOpen) }
        }
    }
}
