/*
 * Draws one RuntimeStroke onto a canvas in document coordinates, choosing a route by what the
 * stroke carries: a fill path, dab geometry handed to the pencil, natural or specialty renderer, a
 * plain vector path, or art-engine segments. A fromPointIndex above zero draws only the segments
 * from that point on, so callers can extend an already drawn stroke. When the stroke has eraser
 * masks, its ink and masks share one offscreen layer, so a mask clears only that stroke's pixels.
 * The Paint objects are shared and reset or overwritten on each call.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import org.melvovik.drawcomic.model.DrawingBrush

class CanvasStrokeRenderer {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val artBrushEngine = ArtBrushEngine()
  private val pencilBrushRenderer = PencilBrushRenderer()
  private val naturalBrushRenderer = NaturalBrushRenderer()
  private val specialty = SpecialtyBrushRenderer()

  private val opacityPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

  fun draw(canvas: Canvas, stroke: RuntimeStroke, documentWidth: Float, documentHeight: Float, fromPointIndex: Int = 0) {
    if (stroke.points.isEmpty() && stroke.fill == null) return
    if (stroke.eraserMasks.isNotEmpty()) {
      val layer = canvas.saveLayer(0f, 0f, documentWidth, documentHeight, null)
      drawInk(canvas, stroke, documentWidth, documentHeight, fromPointIndex)
      stroke.eraserMasks.forEach { drawVectorStroke(canvas, it) }
      canvas.restoreToCount(layer)
    } else {
      drawInk(canvas, stroke, documentWidth, documentHeight, fromPointIndex)
    }
  }

  private fun drawInk(
    canvas: Canvas,
    stroke: RuntimeStroke,
    documentWidth: Float,
    documentHeight: Float,
    fromPointIndex: Int,
  ) {
    stroke.fillPath?.let {
      paint.reset()
      paint.isAntiAlias = true
      paint.color = stroke.colorArgb
      canvas.drawPath(it, paint)
      return
    }
    stroke.brushGeometry?.let { geometry ->
      val tempLayer = strokeOpacityPaint(stroke)?.let { canvas.saveLayer(0f, 0f, documentWidth, documentHeight, it) }
      drawSamples(canvas, stroke, geometry.dabs)
      // An unfinished stroke also shows its preview tail, joined to the last committed dab.
      if (!geometry.isFinished) {
        val tail = geometry.previewTail()
        drawSamples(canvas, stroke, tail, 0, geometry.dabs.lastOrNull())
      }
      tempLayer?.let(canvas::restoreToCount)
      return
    }
    // GelPen and eraser strokes skip the dab renderers; a full redraw uses the stored path, an
    // increment only the new line segments.
    if (stroke.brush == DrawingBrush.GelPen || stroke.brush.isEraser) {
      if (fromPointIndex <= 0) drawVectorStroke(canvas, stroke) else drawVectorStrokeIncrement(canvas, stroke, fromPointIndex)
      return
    }
    if (stroke.points.size == 1 && fromPointIndex <= 0) {
      artBrushEngine.drawPoint(canvas, stroke, stroke.points.first(), 0)
      return
    }
    // Watercolor is drawn whole only on a full redraw; increments fall through to per-segment
    // drawing.
    if (stroke.brush == DrawingBrush.Watercolor && fromPointIndex <= 0) {
      artBrushEngine.drawStroke(canvas, stroke)
      return
    }
    // Each segment joins a point to its predecessor, so index 0 never starts one; fromPointIndex 5
    // with 8 points draws 4-5, 5-6 and 6-7.
    val startIndex = maxOf(1, fromPointIndex)
    for (index in startIndex until stroke.points.size) {
      artBrushEngine.drawSegment(canvas, stroke, stroke.points[index - 1], stroke.points[index], index)
    }
  }

  fun drawVectorStroke(canvas: Canvas, stroke: RuntimeStroke) {
    configurePaintForStroke(stroke)
    if (stroke.points.size == 1) {
      // From FILLED_ERASER_TAP_VERSION on, an eraser tap is a filled disc of full stroke width;
      // otherwise it is a stroked ring at 0.38 of the width, so width 10 gives radius 5 versus
      // 3.8.
      val radius = if (stroke.brush.isEraser && stroke.renderingVersion >= FILLED_ERASER_TAP_VERSION) {
        maxOf(0.05f, paint.strokeWidth / 2f)
      } else {
        maxOf(1f, paint.strokeWidth * 0.38f)
      }
      if (stroke.brush.isEraser && stroke.renderingVersion >= FILLED_ERASER_TAP_VERSION) paint.style = Paint.Style.FILL
      canvas.drawCircle(stroke.points.first().x, stroke.points.first().y, radius, paint)
      return
    }
    canvas.drawPath(stroke.path, paint)

    // A live stroke gets an extra line from the midpoint of its last two points to the last point,
    // so the drawing reaches the newest point.
    if (stroke.finished || stroke.points.size <= 1) return
    val lastPoint = stroke.points.last()
    val previousPoint = stroke.points[stroke.points.lastIndex - 1]
    canvas.drawLine(
      (lastPoint.x + previousPoint.x) / 2f,
      (lastPoint.y + previousPoint.y) / 2f,
      lastPoint.x,
      lastPoint.y,
      paint,
    )
  }

  private fun drawVectorStrokeIncrement(canvas: Canvas, stroke: RuntimeStroke, fromPointIndex: Int) {
    configurePaintForStroke(stroke)
    // Taps here always use the ring radius, without the filled eraser rule.
    if (stroke.points.size == 1 && fromPointIndex <= 0) {
      val point = stroke.points.first()
      canvas.drawCircle(point.x, point.y, maxOf(1f, paint.strokeWidth * 0.38f), paint)
      return
    }
    val startIndex = maxOf(1, fromPointIndex)
    for (index in startIndex until stroke.points.size) {
      val previous = stroke.points[index - 1]
      val current = stroke.points[index]
      canvas.drawLine(previous.x, previous.y, current.x, current.y, paint)
    }
  }

  fun drawSamples(
    canvas: Canvas,
    stroke: RuntimeStroke,
    samples: List<BrushDab>,
    fromIndex: Int = 0,
    preceding: BrushDab? = null,
  ) {
    when {
      // Pencil is checked first, so it takes the pencil renderer even if it is also in the basic
      // set.
      stroke.brush == DrawingBrush.Pencil ->
        pencilBrushRenderer.draw(canvas, stroke, samples, fromIndex)

      stroke.brush in DrawingBrush.basic ->
        naturalBrushRenderer.draw(canvas, stroke, samples, fromIndex, preceding)

      else ->
        specialty.draw(canvas, stroke, samples, fromIndex, preceding)
    }
  }

  /**
   * Basic and eraser brushes use the renderer's own width rule; every other brush is twice
   * lineWidth.
   */
  fun strokeWidth(stroke: RuntimeStroke): Float = when {
    stroke.brush in DrawingBrush.basic || stroke.brush.isEraser ->
      if (stroke.usesNaturalBrush) naturalBrushRenderer.strokeWidth(stroke)
      else artBrushEngine.resolveStrokeWidth(stroke.brush, stroke.lineWidth)
    else -> stroke.lineWidth * 2f
  }

  fun strokeOpacityPaint(stroke: RuntimeStroke): Paint? {
    val baseAlpha = Color.alpha(stroke.colorArgb)
    val profileOpacity = when (stroke.brush) {
      DrawingBrush.FeltMarker -> 0.76f
      DrawingBrush.ChiselMarker -> 0.55f
      else -> 1f
    }
    // FeltMarker at color alpha 255 gives 255 * 0.76 = 193.8, truncated to 193. Null, returned for
    // non-natural brushes or full alpha, means drawing straight onto the canvas.
    val layerAlpha = (baseAlpha * profileOpacity).toInt()
    if (!stroke.usesNaturalBrush || layerAlpha >= 255) return null
    opacityPaint.alpha = layerAlpha
    return opacityPaint
  }

  private fun configurePaintForStroke(stroke: RuntimeStroke) {
    paint.reset()
    paint.isAntiAlias = true
    paint.isDither = true
    paint.style = Paint.Style.STROKE
    paint.strokeCap = Paint.Cap.ROUND
    paint.strokeJoin = Paint.Join.ROUND
    paint.color = stroke.colorArgb
    paint.strokeWidth = artBrushEngine.resolveStrokeWidth(stroke.brush, stroke.lineWidth)
    paint.alpha = artBrushEngine.resolveStrokeAlpha(stroke.brush)
    paint.shader = null
    // CLEAR wipes destination pixels under the stroke instead of painting its color.
    paint.xfermode = if (stroke.brush.isEraser) PorterDuffXfermode(PorterDuff.Mode.CLEAR) else null
  }
}
