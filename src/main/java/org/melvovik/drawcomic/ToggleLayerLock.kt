/*
 * Flips a layer's lock flag as a snapshot transform, and draws the lock glyph whose opacity shows
 * that flag.
 */
package org.melvovik.drawcomic

import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer

class ToggleLayerLock(

    private val layer: DrawingLayer,

) : (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot {
    override fun invoke(snapshot: DrawingDocumentSnapshot): DrawingDocumentSnapshot {
        // The new flag comes from the layer captured at construction, not from the snapshot, and
        // that whole captured layer is what replaceLayer receives.
        return snapshot.replaceLayer(layer.copy(locked = !layer.locked))
    }
}

/** The lock glyph of a layer row, faded while the layer is unlocked. */
@Composable
fun LayerLockIcon(layer: DrawingLayer) {
    DrawingIcon(
        R.drawable.nav_lock,
        stringResource(R.string.layer_toggle_lock),
        tint = LocalContentColor.current.copy(alpha = if (layer.locked) 1f else 0.3f),
    )
}
