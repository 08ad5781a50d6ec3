/*
 * Carries where to anchor a lasso menu and an optional paste position.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.RectF

data class LassoMenuRequest(
    val anchor: RectF,
    val pasteAt: StrokePoint? = null,
)
