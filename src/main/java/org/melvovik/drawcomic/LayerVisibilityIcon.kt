/*
 * Draws a layer row's eye glyph, picking the hidden variant for hidden layers; the description
 * names the opposite state, hide while visible and show while hidden.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.melvovik.drawcomic.drawing.DrawingLayer

@Composable
fun LayerVisibilityIcon(layer: DrawingLayer) {

    DrawingIcon(
        icon = if (layer.visible) R.drawable.nav_eye else R.drawable.nav_eye_hidden,
        description = stringResource(if (layer.visible) R.string.layer_hide else R.string.layer_show),
    )
}
