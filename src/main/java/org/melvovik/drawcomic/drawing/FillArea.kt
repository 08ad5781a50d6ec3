/*
 * Forwards a flood fill at one point to ArtworkFloodFill.fill unchanged; a null result comes
 * straight from it.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Bitmap

internal suspend fun fillArea(
    source: DrawingDocumentSnapshot,
    point: StrokePoint,
    options: FillOptions,
    background: Bitmap?,
    opacity: Float,
): FilledArea? = ArtworkFloodFill.fill(
    source,
    point,
    options,
    background,
    opacity,
)
