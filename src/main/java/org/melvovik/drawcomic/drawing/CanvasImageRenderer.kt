/*
 * Renders a drawing snapshot to an ARGB bitmap: export and thumbnail pick a target long edge,
 * dimensions scales the document to it, and paintStrip paints the reference, the layers and an
 * optional QR code onto one canvas. Rendering works in strips, where y is the first output row the
 * bitmap holds, so a whole image is a single strip at y 0.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.RectF
import kotlin.math.roundToInt

/**
 * Centers the bitmap in a width by height box at the largest scale that keeps its aspect ratio; a
 * 200x100 bitmap in a 400x400 box scales by 2 and lands at (0, 100, 400, 300).
 */
internal fun referenceAspectFit(bitmap: Bitmap, width: Float, height: Float): RectF {
  val scale = minOf(width / bitmap.width, height / bitmap.height)
  val scaledWidth = bitmap.width * scale
  val scaledHeight = bitmap.height * scale
  return RectF((width - scaledWidth) / 2f, (height - scaledHeight) / 2f, (width + scaledWidth) / 2f, (height + scaledHeight) / 2f)
}

object CanvasImageRenderer {
  /**
   * Three times the document's longer side, clamped to 2560..4096: a document 1000 wide exports at
   * 3000, and one 600 wide at 2560.
   */
  fun standardEdge(drawing: DrawingDocumentSnapshot): Int = (maxOf(drawing.width, drawing.height).toLong() * 3).coerceIn(2_560L, 4_096L).toInt()

  fun export(drawing: DrawingDocumentSnapshot, reference: Bitmap?, opacity: Float, website: String?): Bitmap =
    render(drawing, reference, opacity, standardEdge(drawing), transparent = false, website = website)

  fun thumbnail(drawing: DrawingDocumentSnapshot, reference: Bitmap?, opacity: Float = 0.55f): Bitmap =
    render(drawing, reference, opacity, longEdge = 320, transparent = false, website = null)

  fun dimensions(drawing: DrawingDocumentSnapshot, longEdge: Int): Pair<Int, Int> {
    // The longer side maps to longEdge, so 1000x500 at 320 gives 320x160; each side is kept at
    // least 1.
    val factor = longEdge.toDouble() / maxOf(drawing.width, drawing.height)
    return (drawing.width * factor).roundToInt().coerceAtLeast(1) to (drawing.height * factor).roundToInt().coerceAtLeast(1)
  }

  fun render(drawing: DrawingDocumentSnapshot, reference: Bitmap?, opacity: Float, longEdge: Int, transparent: Boolean = false, website: String? = null): Bitmap {
    require(drawing.width > 1f && drawing.height > 1f)
    val (outputWidth, outputHeight) = dimensions(drawing, longEdge)
    return Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888).also { bitmap ->
      val qr = website?.let { ArtworkQrCode(it, outputWidth, outputHeight) }
      paintStrip(bitmap, ArtworkPainter(drawing), reference, opacity, outputWidth, outputHeight, 0, transparent, qr)
    }
  }

  internal fun paintStrip(
    bitmap: Bitmap,
    painter: ArtworkPainter,
    reference: Bitmap?,
    opacity: Float,
    outputWidth: Int,
    outputHeight: Int,
    y: Int,
    transparent: Boolean,
    qr: ArtworkQrCode?,
    check: () -> Unit = {},
  ) {
    val scaleX = outputWidth / painter.width
    val scaleY = outputHeight / painter.height
    val canvas = Canvas(bitmap)
    // SRC writes the color straight into every pixel, so earlier bitmap content is replaced rather
    // than blended.
    canvas.drawColor(if (transparent) Color.TRANSPARENT else Color.WHITE, PorterDuff.Mode.SRC)
    canvas.save()
    canvas.translate(0f, -y.toFloat())
    canvas.scale(scaleX, scaleY)
    // Document-space area covered by this strip of the output bitmap.
    val bounds = InkBounds(0f, y / scaleY, painter.width, (y + bitmap.height) / scaleY)
    painter.drawReference(canvas, reference, opacity)
    painter.drawLayers(canvas, clip = bounds, check = check)
    canvas.restore()
    // Drawn after restore, in output pixels rather than document units, with the strip's offset
    // and height passed in.
    qr?.draw(canvas, y, bitmap.height)
  }
}
