/*
 * Draws vector strokes onto a canvas, where eraser strokes cut holes in other strokes instead of
 * painting. draw first turns every eraser into a filled Path mask keyed by its list position. It
 * then paints each other stroke through drawStroke, which clips out that stroke's own eraser masks
 * and any later erasers that overlap it. A stroke is painted as a precomputed fill outline, as dab
 * samples or as a round-capped path at a brush-dependent opacity.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.roundToInt
import org.melvovik.drawcomic.model.DrawingBrush

internal class VectorInk {
    private val renderer = CanvasStrokeRenderer()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val eraserPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    fun draw(
        canvas: Canvas,
        strokes: List<StrokeSnapshot>,
        check: () -> Unit,
    ) {
        // Masks are built once before painting; the stored bounds allow a cheap overlap test
        // before clipping.
        val masks = strokes.withIndex().asSequence()
            .filter { it.value.brush.isEraser }
            .associate { (index, stroke) -> index to (stroke.bounds to mask(RuntimeStroke.fromSnapshot(stroke))) }
        strokes.forEachIndexed { index, snapshot ->
            // Check for cancellation every 128 strokes.
            if ((index and 0x7f) == 0) check()
            // Erasers paint nothing themselves and act only through the clips applied to other
            // strokes.
            if (snapshot.brush.isEraser) return@forEachIndexed
            drawStroke(canvas, snapshot, index, masks)
        }
    }

    private fun drawStroke(
        canvas: Canvas,
        snapshot: StrokeSnapshot,
        index: Int,
        masks: Map<Int, Pair<InkBounds, Path>>,
    ) {
        val ink = RuntimeStroke.fromSnapshot(snapshot)
        // Clips apply to this stroke alone and are undone by restoreToCount at the end.
        val save = canvas.save()
        ink.eraserMasks.map(::mask).forEach { canvas.clipOutPath(it) }
        // Only erasers later in the list erase this stroke; an eraser at index 3 clips strokes 0
        // to 2 but not stroke 5.
        masks.forEach { (maskIndex, maskEntry) ->
            if (maskIndex > index && maskEntry.first.intersects(snapshot.bounds)) {
                canvas.clipOutPath(maskEntry.second)
            }
        }
        val outline = ink.fillPath
        if (outline != null) {
            paint.style = Paint.Style.FILL
            paint.color = ink.colorArgb
            canvas.drawPath(outline, paint)
        } else if (ink.brush !in DrawingBrush.basic && ink.brushGeometry != null) {
            val geometry = requireNotNull(ink.brushGeometry)
            val opacity = when (ink.brush) {
                DrawingBrush.ChiselMarker -> 0.55f
                DrawingBrush.FeltMarker -> 0.76f
                else -> 1f
            }
            // Dabs are drawn only when neither the brush factor nor the color alpha makes the
            // stroke translucent; otherwise the envelope path is used.
            if (opacity == 1f && Color.alpha(ink.colorArgb) == 255) {
                renderer.drawSamples(canvas, ink, geometry.dabs)
            } else {
                drawEnvelope(canvas, ink, opacity)
            }
        } else {
            val opacity = when (ink.brush) {
                DrawingBrush.Pencil -> 0.64f
                DrawingBrush.Watercolor -> 0.23f
                DrawingBrush.Crayon -> 0.82f
                else -> 1f
            }
            drawEnvelope(canvas, ink, opacity)
        }
        canvas.restoreToCount(save)
    }

    private fun drawEnvelope(canvas: Canvas, ink: RuntimeStroke, opacity: Float) {
        if (ink.points.isEmpty()) return
        paint.color = ink.colorArgb
        // Color alpha 200 with Pencil's 0.64 gives round(128.0) = 128.
        paint.alpha = (Color.alpha(ink.colorArgb) * opacity).roundToInt()
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = renderer.strokeWidth(ink)
        // A single point has no path to stroke, so a filled circle as wide as the stroke stands in
        // for it.
        if (ink.points.size == 1) {
            paint.style = Paint.Style.FILL
            canvas.drawCircle(ink.points.first().x, ink.points.first().y, paint.strokeWidth / 2f, paint)
        } else {
            paint.style = Paint.Style.STROKE
            canvas.drawPath(ink.path, paint)
        }
    }

    /**
     * An eraser with one point becomes a circle and a longer eraser becomes the outline of its
     * stroked path; an empty point list gives an empty path.
     */
    private fun mask(eraser: RuntimeStroke): Path = Path().also { target ->
        if (eraser.points.size == 1) {
            val point = eraser.points.first()
            target.addCircle(point.x, point.y, eraser.lineWidth / 2f, Path.Direction.CW)
        } else if (eraser.points.isNotEmpty()) {
            eraserPaint.strokeWidth = eraser.lineWidth
            // getFillPath turns the round-capped stroke into its filled outline, so clipOutPath
            // removes the whole brushed area.
            eraserPaint.getFillPath(eraser.path, target)
        }
    }
}
