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
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Picks an opaque colour by hue, saturation and brightness, starting from [initialArgb]; only the
 * confirm button hands the colour to [onSubmit].
 */
@Composable
fun CustomColorDialog(initialArgb: Int, onDismiss: () -> Unit, onSubmit: (Int) -> Unit) {
    val hsv = remember { FloatArray(3).also { android.graphics.Color.colorToHSV(initialArgb, it) } }
    val hue = remember { mutableFloatStateOf(hsv[0]) }
    val saturation = remember { mutableFloatStateOf(hsv[1]) }
    val brightness = remember { mutableFloatStateOf(hsv[2]) }
    val argb = android.graphics.Color.HSVToColor(floatArrayOf(hue.floatValue, saturation.floatValue, brightness.floatValue))
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSubmit(argb) }) { Text(stringResource(R.string.artwork_confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.artwork_cancel)) } },
        title = { Text(stringResource(R.string.sheet_custom_color)) },
        text = {
            Column {
                Box(Modifier.fillMaxWidth().height(40.dp).background(Color(argb), RoundedCornerShape(8.dp)))
                Text(stringResource(R.string.custom_color_hue))
                Slider(hue.floatValue, { hue.floatValue = it }, valueRange = 0f..360f)
                Text(stringResource(R.string.custom_color_saturation))
                Slider(saturation.floatValue, { saturation.floatValue = it })
                Text(stringResource(R.string.custom_color_brightness))
                Slider(brightness.floatValue, { brightness.floatValue = it })
            }
        },
    )
}
