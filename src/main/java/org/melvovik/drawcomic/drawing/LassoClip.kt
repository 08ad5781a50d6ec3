package org.melvovik.drawcomic.drawing

import android.graphics.RectF

/**
 * Copied ink with its bounds in document units.
 */
internal class LassoClip(
    val strokes: List<StrokeSnapshot>,
    val bounds: RectF,
)
