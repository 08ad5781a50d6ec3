/*
 * Lets the user edit a colour with three sliders for hue, saturation and brightness, with a swatch
 * above them showing the result. The starting colour is split into HSV once for each initialArgb,
 * and each channel is kept as its own state. argb is rebuilt from all three on every
 * recomposition, so the swatch and the submitted value always match. Cancel and outside dismissal
 * both call onDismiss and report no colour.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Picks a colour by hue (0..360), saturation and brightness (0..1), starting from [initialArgb];
 * [onSubmit] receives the opaque colour.
 */
@Composable
internal fun CustomColorDialog(initialArgb: Int, onDismiss: () -> Unit, onSubmit: (Int) -> Unit) {
    // Keyed on initialArgb, so a new starting colour resets all three channels. colorToHSV ignores
    // alpha.
    val initial = remember(initialArgb) { FloatArray(3).also { android.graphics.Color.colorToHSV(initialArgb, it) } }
    var hue by remember(initialArgb) { mutableFloatStateOf(initial[0]) }
    var saturation by remember(initialArgb) { mutableFloatStateOf(initial[1]) }
    var brightness by remember(initialArgb) { mutableFloatStateOf(initial[2]) }
    // HSVToColor without an alpha gives an opaque colour. For example, 0x80FF0000 splits into hue
    // 0, saturation 1 and brightness 1, and comes back as 0xFFFF0000.
    val argb = android.graphics.Color.HSVToColor(floatArrayOf(hue, saturation, brightness))
    @Composable
    fun Channel(label: Int, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
        // The label text is also the slider's content description, so screen readers announce
        // which channel it moves.
        val description = stringResource(label)
        Text(description)
        Slider(value, onChange, Modifier.semantics { contentDescription = description }, valueRange = range)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSubmit(argb) }) { Text(stringResource(R.string.ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.sheet_custom_color)) },
        text = {
            Column {
                Box(Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(12.dp)).background(Color(argb)))
                // Hue is in degrees and the other two channels are fractions, which are the ranges
                // that colorToHSV fills.
                Channel(R.string.custom_color_hue, hue, 0f..360f) { hue = it }
                Channel(R.string.custom_color_saturation, saturation, 0f..1f) { saturation = it }
                Channel(R.string.custom_color_brightness, brightness, 0f..1f) { brightness = it }
            }
        },
    )
}
