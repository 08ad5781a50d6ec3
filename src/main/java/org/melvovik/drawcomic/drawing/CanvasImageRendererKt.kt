@file:JvmName("CanvasImageRendererKt")

package org.melvovik.drawcomic.drawing

import android.graphics.Bitmap
import android.graphics.RectF

/**
 * Largest centered rectangle that keeps the bitmap's aspect ratio. A 200x100 bitmap in 400x400
 * scales by 2 to 400x200, spanning top 100 to bottom 300.
 */
internal fun referenceAspectFit(bitmap: Bitmap, width: Float, height: Float): RectF {
  val scale = minOf(width / bitmap.width, height / bitmap.height)
  val scaledWidth = bitmap.width * scale
  val scaledHeight = bitmap.height * scale
  return RectF((width - scaledWidth) / 2f, (height - scaledHeight) / 2f, (width + scaledWidth) / 2f, (height + scaledHeight) / 2f)
}
