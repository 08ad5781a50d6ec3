/*
 * Paints the dabs of specialty-brush strokes onto a Canvas, starting at a given index so new dabs
 * can be added without repainting old ones. draw picks a route by brush. The airbrush stamps a
 * shaded ellipse for each dab, the two slanted-nib brushes sweep a nib outline between dabs, and
 * the others join round dabs with tapered quads. One Paint, Path, Matrix and cached gradient are
 * reused across calls, so draw resets the color and shader first.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

import org.melvovik.drawcomic.model.DrawingBrush

class SpecialtyBrushRenderer {

    /**
     * Shared by every route. Setting its color in draw also restores full alpha after an airbrush
     * pass.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    private val footprint = Path()
    private val matrix = Matrix()
    /**
     * A unit-radius gradient, rebuilt only when the color differs from lastRgb.
     */
    private var gradient: RadialGradient? = null
    private var lastRgb = 0

    fun draw(canvas: Canvas, stroke: RuntimeStroke, dabs: List<BrushDab>, start: Int, preceding: BrushDab?) {
        if (start >= dabs.size) return
        val brush = stroke.brush
        val baseWidth = stroke.lineWidth
        // Forces full alpha, so only the airbrush alpha below changes opacity.
        val rgb = stroke.colorArgb or 0xFF000000.toInt()
        paint.color = rgb
        paint.shader = null
        if (brush == DrawingBrush.Airbrush) {
            airbrush(canvas, rgb, baseWidth, stroke.brushGeometry!!.spacing, dabs, start)
            return
        }

        // The dab before start, or preceding when start is 0, links the new dabs to earlier ones.
        var previous = dabs.getOrNull(start - 1) ?: preceding
        for (index in start until dabs.size) {
            val current = dabs[index]
            val currentRadius = radius(brush, current, baseWidth)
            // With no earlier dab, the nib brushes sweep from the dab to itself, which gives a
            // single nib mark.
            if (brush == DrawingBrush.ChiselMarker || brush == DrawingBrush.ReedPen) {
                chisel(
                    canvas,
                    previous ?: current, current,
                    radius(brush, previous ?: current, baseWidth), currentRadius,
                    brush,
                )
            } else {
                previous?.let {
                    connect(canvas, it, current, radius(brush, it, baseWidth), currentRadius)
                }
                canvas.drawCircle(current.x, current.y, currentRadius, paint)
            }
            previous = current
        }
    }

    private fun radius(brush: DrawingBrush, tip: BrushDab, width: Float): Float {
        // Pressure maps to 0..1: a pressure of 0.85 gives 0.8 / 1.6 = 0.5.
        val pressure = ((tip.pressure - 0.05f)
            .coerceIn(0f, 1.6f) / 1.6f)
        val contact = when (brush) {
            DrawingBrush.InkPen -> (0.66f + sqrt(pressure) * 0.78f) * (1f - tip.speed * 0.25f)
            DrawingBrush.GPen -> {
                val response = 0.24f + pressure * 1.65f
                // GPen grows from 0.3 of its size to full size over the first four line widths of
                // distance, and it thins with speed.
                response * (1f - tip.speed * 0.66f) * (0.3f + 0.7f * (tip.distance / (width * 4f)).coerceIn(0f, 1f))
            }
            DrawingBrush.TechnicalPen -> 1f
            DrawingBrush.ChiselMarker -> 1.38f + pressure * 0.35f
            DrawingBrush.ReedPen -> 1.25f + pressure * 0.52f
            else -> 0.83f + sqrt(pressure) * 0.38f
        }
        // The default brush at pressure 0.5 and width 10 gives 5 × (0.83 + 0.707 × 0.38) ≈ 5.5.
        return width * 0.5f * contact
    }

    private fun connect(canvas: Canvas, old: BrushDab, tip: BrushDab, oldRadius: Float, radius: Float) {
        val dx = tip.x - old.x
        val dy = tip.y - old.y
        val length = hypot(dx, dy)
        // Skips coincident dabs, whose normal would divide by zero.
        if (length <= 0.001f) return
        val normalX = -dy / length
        val normalY = dx / length
        // Spans each circle's diameter normal to the step, so the band tapers when the two radii
        // differ.
        footprint.rewind()
        footprint.moveTo(old.x + normalX * oldRadius, old.y + normalY * oldRadius)
        footprint.lineTo(tip.x + normalX * radius, tip.y + normalY * radius)
        footprint.lineTo(tip.x - normalX * radius, tip.y - normalY * radius)
        footprint.lineTo(old.x - normalX * oldRadius, old.y - normalY * oldRadius)
        footprint.close()
        canvas.drawPath(footprint, paint)
    }

    /** Slanted nib footprint swept from the previous dab to this one. */
    private fun chisel(
        canvas: Canvas,
        old: BrushDab,
        tip: BrushDab,
        oldRadius: Float,
        radius: Float,
        brush: DrawingBrush,
    ) {
        val default = if (brush == DrawingBrush.ChiselMarker) -0.68f else -0.94f
        // The nib angle is fixed per brush, and orientation is added to it only when tilt is above
        // 0.12.
        val angle = default + if (tip.tilt > 0.12f) tip.orientation else 0f
        val directionX = cos(angle)
        val directionY = sin(angle)
        val strokeWidth = (if (brush == DrawingBrush.ReedPen) 0.13f else 0.22f) * radius
        val widthX = directionY * strokeWidth
        val widthY = directionX * strokeWidth
        // Six corners: the nib segment at old and at tip, each offset by strokeWidth on both sides
        // across the nib, so the shape covers both nib marks and the sweep between them.
        footprint.rewind()
        footprint.moveTo(
            old.x - directionX * oldRadius - widthX,
            old.y - directionY * oldRadius + widthY,
        )
        footprint.lineTo(
            old.x + directionX * oldRadius - widthX,
            old.y + directionY * oldRadius + widthY,
        )
        footprint.lineTo(
            tip.x + directionX * radius - widthX,
            tip.y + directionY * radius + widthY,
        )
        footprint.lineTo(
            tip.x + directionX * radius + widthX,
            tip.y + directionY * radius - widthY,
        )
        footprint.lineTo(
            tip.x - directionX * radius + widthX,
            tip.y - directionY * radius - widthY,
        )
        footprint.lineTo(
            old.x - directionX * oldRadius + widthX,
            old.y - directionY * oldRadius - widthY,
        )
        footprint.close()
        canvas.drawPath(footprint, paint)
    }

    private fun airbrush(canvas: Canvas, rgb: Int, width: Float, spacing: Float, dabs: List<BrushDab>, start: Int) {
        if (gradient == null || lastRgb != rgb) {
            lastRgb = rgb
            // Opaque at the center, with alpha byte 0x65 at 0.55 of the radius, and transparent at
            // the edge.
            gradient = RadialGradient(
                0f, 0f, 1f,
                intArrayOf(rgb, rgb and 0x65FFFFFF, rgb and 0x00FFFFFF),
                floatArrayOf(0f, 0.55f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        paint.shader = requireNotNull(gradient)
        for (index in start until dabs.size) {
            val dab = dabs[index]
            val pressure = (dab.pressure / 1.45f).coerceIn(0.08f, 1f)
            val radius = width * (0.55f + pressure * 0.35f)
            // Tilt stretches the dab along its orientation. The matrix scales the unit gradient to
            // length by radius, rotates it, then moves it onto the dab.
            val length = radius * (1f + sin(dab.tilt) * 0.45f)
            // Tighter spacing gives each dab less opacity, and the first dab (distance 0) gets
            // extra. For width 10, pressure 0.725 and spacing 1: radius is 7.25, 1 − e^(−0.276) ≈
            // 0.241, and × 0.5 × 255 ≈ 30.
            val alpha = (1f - exp(-2f * spacing / radius)) * pressure * 255f + if (dab.distance == 0f) pressure * 65f else 0f
            paint.alpha = alpha.toInt().coerceIn(1, 255)
            matrix.setScale(length, radius)
            matrix.postRotate(Math.toDegrees(dab.orientation.toDouble()).toFloat())
            matrix.postTranslate(dab.x, dab.y)
            requireNotNull(gradient).setLocalMatrix(matrix)
            // A circle of radius length covers the ellipse when length is at least radius. Beyond
            // the gradient, CLAMP keeps the transparent edge color.
            canvas.drawCircle(dab.x, dab.y, length, paint)
        }
    }
}
