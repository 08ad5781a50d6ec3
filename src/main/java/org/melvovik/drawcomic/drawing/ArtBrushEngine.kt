/*
 * Draws pencil, crayon and watercolor marks onto an Android Canvas by building every mark
 * procedurally from dots, textured lines and stamped bitmaps. A caller passes a RuntimeStroke with
 * its StrokePoints. drawSegment turns two neighbouring points into speed, blended pressure, tilt
 * and width, then hands them to a per-brush routine; drawPoint handles a lone tap, and drawStroke
 * replays a whole watercolor stroke. All randomness comes from sine-hash noise seeded by
 * coordinates, times, width and color, so the same input always yields the same marks. The Paint,
 * Matrix and RectF fields are shared and reset before each use, and generated textures and dab
 * bitmaps are cached by color.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import org.melvovik.drawcomic.model.DrawingBrush

/**
 * Keeping one instance across draws lets the two bitmap caches reuse generated pixels. Every draw
 * call rewrites the shared Paint, Matrix and RectF fields, so one draw must finish configuring and
 * drawing before another starts.
 */
class ArtBrushEngine {
    /**
     * Used for plain lines and particle dots. configurePlainPaint and configureParticleFill call
     * reset() first, so these starting settings hold only until the first configure call.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        isDither = true
    }
    /**
     * Carries the BitmapShader for textured pencil and crayon marks. Paint alpha set with it
     * scales the shader's own per-pixel alpha.
     */
    private val texturePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        isDither = true
    }
    /**
     * Draws the cached watercolor dab bitmaps. Bitmap filtering smooths them when they are scaled
     * to each dab's radius.
     */
    private val stampPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        isDither = true
    }
    /**
     * Key packs the brush id and full ARGB color (see textureShader), so each brush and color pair
     * is generated once.
     */
    private val textureShaders = mutableMapOf<Long, BitmapShader>()
    /**
     * Keyed by color alone, because the dab bitmap does not depend on the brush.
     */
    private val watercolorDabBitmaps = mutableMapOf<Long, Bitmap>()
    /**
     * Reset and refilled before every setLocalMatrix call, so no rotation carries over between
     * segments.
     */
    private val textureMatrix = Matrix()
    /**
     * Reused destination square for each watercolor stamp, which avoids allocating a RectF per
     * dab.
     */
    private val dabRect = RectF()

    /**
     * Only watercolor is replayed as a whole stroke here. Any other brush draws nothing from this
     * call.
     */
    fun drawStroke(canvas: Canvas, stroke: RuntimeStroke) {
        when (stroke.brush) {
            DrawingBrush.Watercolor -> drawWatercolorStroke(canvas, stroke)
            else -> Unit
        }
    }

    /**
     * Pressure and width are computed with speed 0, so a tap gets the full slowness bonus.
     * Example: a Pencil tap with lineWidth 4, pressure 1 and contact 0 gives effective pressure
     * about 1.03 and width about 4.48.
     */
    fun drawPoint(
        canvas: Canvas,
        stroke: RuntimeStroke,
        point: StrokePoint,
        pointIndex: Int,
    ) {
        val width = artStrokeWidth(
            stroke = stroke,
            pressure = effectivePressure(
                rawPressure = point.pressure,
                contactSize = point.contactSize,
                speed = 0f,
            ),
            speed = 0f,
            tilt = point.tilt,
        )
        when (stroke.brush) {
            DrawingBrush.Pencil -> {
                // The circle uses a STROKE-style paint, so it is a ring whose inner edge is radius
                // minus half the stroke width. With width 4.48 the stroke is 2.15 and the radius
                // 0.90, so the inner edge falls below zero and the result looks like a solid
                // textured disc about 1.97 across its radius.
                configureTexturedPaint(stroke.brush, stroke.colorArgb, max(0.7f, width * 0.48f), 150)
                canvas.drawCircle(point.x, point.y, max(0.45f, width * 0.20f), texturePaint)
            }
            DrawingBrush.Watercolor -> drawWatercolorPoint(canvas, stroke, point)
            // This uses the same ring trick. A Crayon with lineWidth 2 resolves to width about
            // 12.45, which gives stroke 7.22 and radius 2.74, so it draws a solid textured disc of
            // outer radius about 6.35.
            DrawingBrush.Crayon -> {
                configureTexturedPaint(stroke.brush, stroke.colorArgb, max(2.0f, width * 0.58f), 170)
                canvas.drawCircle(point.x, point.y, max(1.0f, width * 0.22f), texturePaint)
            }
            else -> Unit
        }
    }

    /**
     * Each call renders only the span between two consecutive points. The per-brush routines use
     * pointIndex both to taper the start of the stroke and to seed the noise, so callers must pass
     * the index of the segment's end point in order.
     */
    fun drawSegment(
        canvas: Canvas,
        stroke: RuntimeStroke,
        from: StrokePoint,
        to: StrokePoint,
        pointIndex: Int,
    ) {
        val distance = distanceBetween(from, to)
        // Points closer than 0.05 px are skipped. This keeps the direction vectors below from
        // dividing a near-zero delta and avoids stacking marks on one spot.
        if (distance <= 0.05f) return
        val speed = segmentSpeed(from, to, distance)
        // Endpoint pressure and contact size are averaged and clamped before effectivePressure
        // blends them with speed.
        val pressure = effectivePressure(
            rawPressure = ((from.pressure + to.pressure) * 0.5f).coerceIn(0.08f, 2.5f),
            contactSize = ((from.contactSize + to.contactSize) * 0.5f).coerceIn(0f, 1f),
            speed = speed,
        )
        // Tilt is averaged and capped at 1.35. Later steps divide it by 1.1 and clamp again, so
        // any tilt from 1.1 to 1.35 counts as full tilt.
        val tilt = ((from.tilt + to.tilt) * 0.5f).coerceIn(0f, 1.35f)
        val orientation = averageOrientation(from.orientation, to.orientation)
        // This single width feeds every brush. Pencil and crayon scale it down further by the
        // start ramp.
        val width = artStrokeWidth(stroke, pressure, speed, tilt)
        when (stroke.brush) {
            DrawingBrush.Pencil -> drawPencilSegment(
                canvas = canvas,
                stroke = stroke,
                from = from,
                to = to,
                width = width,
                pressure = pressure,
                speed = speed,
                tilt = tilt,
                orientation = orientation,
                pointIndex = pointIndex,
            )
            // Watercolor ignores tilt and orientation; it uses only width, pressure and speed.
            DrawingBrush.Watercolor -> drawWatercolorSegment(canvas, stroke, from, to, width, pressure, speed, pointIndex)
            DrawingBrush.Crayon -> drawCrayonSegment(
                canvas = canvas,
                stroke = stroke,
                from = from,
                to = to,
                width = width,
                pressure = pressure,
                speed = speed,
                tilt = tilt,
                orientation = orientation,
                pointIndex = pointIndex,
            )
            else -> Unit
        }
    }

    /**
     * Brush multipliers are applied with minimum floors. Examples: Pencil with baseWidth 4 gives
     * max(1.5, 4.32) = 4.32. Crayon with 2 gives max(12, 7.05) = 12. Watercolor with 0.5 is
     * floored to 4.5.
     */
    fun resolveStrokeWidth(brush: DrawingBrush, baseWidth: Float): Float = when (brush) {
        DrawingBrush.Pencil -> max(1.5f, baseWidth * 1.08f)
        DrawingBrush.Watercolor -> max(4.5f, baseWidth * 4.50f)
        DrawingBrush.Crayon -> max(12f, baseWidth * 3.525f)
        DrawingBrush.GelPen -> max(2f, baseWidth * 0.95f)
        else -> max(1f, baseWidth)
    }

    /**
     * Watercolor alpha is low because many overlapping dabs build up the color; crayon is slightly
     * translucent.
     */
    fun resolveStrokeAlpha(brush: DrawingBrush): Int = when (brush) {
        DrawingBrush.Watercolor -> 72
        DrawingBrush.Crayon -> 198
        else -> 255
    }

    /**
     * Builds a graphite line from grains spaced along the segment. Each kept grain is a small
     * cloud of faint filled dots scattered around its centre, so the line's density depends on
     * pressure, speed and tilt rather than on a single stroked path.
     */
    private fun drawPencilSegment(
        canvas: Canvas,
        stroke: RuntimeStroke,
        from: StrokePoint,
        to: StrokePoint,
        width: Float,
        pressure: Float,
        speed: Float,
        tilt: Float,
        orientation: Float,
        pointIndex: Int,
    ) {
        // Segments at stroke indices 0 to 4 are drawn narrower, so a line fades in from a thin
        // start.
        val ramp = strokeStartRamp(pointIndex)
        val rampedWidth = width * ramp
        // tiltAmount maps tilt 0..1.1 onto 0..1; for example, tilt 0.55 gives 0.5.
        val tiltAmount = (tilt / 1.1f).coerceIn(0f, 1f)
        // This is the fraction of grains that are kept. With pressure 1.1, speed 0.5 and
        // tiltAmount 0.5, coverage is 0.66 + 0.242 - 0.08 - 0.025 = 0.797, so about four in five
        // grains draw.
        val coverage = (0.66f + pressure * 0.22f - speed * 0.16f - tiltAmount * 0.05f).coerceIn(0.34f, 0.90f)
        val dx = to.x - from.x
        val dy = to.y - from.y
        // The 0.1 floor keeps the unit vector finite even though drawSegment already drops
        // segments of 0.05 px or less.
        val length = max(0.1f, sqrt(dx * dx + dy * dy))
        val ux = dx / length
        val uy = dy / length
        // (nx, ux) is the unit normal to the segment. The y component is written inline as ux in
        // the position formulas below.
        val nx = -uy
        val seed = segmentSeed(stroke, from, to, pointIndex)
        // Starting at a noisy offset rather than at 0 keeps grains of joined segments from lining
        // up at every vertex.
        var distance = positiveNoise(seed, 0, 401) * max(0.35f, rampedWidth * 0.18f)

        // Grains are filled circles in the stroke color; their alpha is set per dot below.
        configureParticleFill(stroke.colorArgb)

        var grainIndex = 0
        // The loop walks along the segment until the grain position passes its end. The step at
        // the bottom is at least 0.4 px, so the loop always finishes.
        while (distance < length) {
            val grainSeed = seed + grainIndex * 13.713f
            // The keep test uses the segment seed rather than grainSeed, so the pattern of dropped
            // grains depends only on the segment and the grain index.
            val keep = positiveNoise(seed, grainIndex, 409) < coverage
            if (keep) {
                // The grain centre is nudged up to 12% of the width along the line and up to
                // 14–22% across it; the cross-line spread grows with tilt.
                val along = signedNoise(grainSeed, 0, 431) * rampedWidth * 0.12f
                val across = signedNoise(grainSeed, 1, 421) * rampedWidth * (0.14f + tiltAmount * 0.08f)
                val px = from.x + ux * (distance + along) + nx * across
                val py = from.y + uy * (distance + along) + ux * across
                // center sets how far dots may spread sideways, about half the width, widened by
                // tilt. radiusLimit bounds their forward spread and grows with speed.
                val center = (0.46f + pressure * 0.04f + tiltAmount * 0.12f) * rampedWidth
                val radiusLimit = max(0.44f, rampedWidth * (0.23f + speed * 0.08f))
                // Example: with rampedWidth 4.48, speed 0.5 and pressure 1.1 this gives 7 + 8.51 -
                // 0.75 + 2.53 = 17.29, which becomes 17 dots. The 0.30 start ramp shrinks the
                // width to 1.34 and the count to 11.
                val tipLayers = (7f + rampedWidth * 1.9f - speed * 1.5f + pressure * 2.3f)
                    .toInt()
                    .coerceIn(7, 20)
                repeat(tipLayers) { grainLayer ->
                    val tipSeed = grainSeed + grainLayer * 5.231f
                    // Each dot gets a signed sideways and forward offset. Multiplying by a second
                    // positive noise keeps most dots away from both the very centre and the outer
                    // limit.
                    val side = signedNoise(tipSeed, grainLayer, 433) * center * (0.24f + positiveNoise(tipSeed, grainLayer, 443) * 0.84f)
                    val forward = signedNoise(tipSeed, grainLayer, 439) * radiusLimit * (0.30f + positiveNoise(tipSeed, grainLayer, 449) * 0.90f)
                    val sideRatio = abs(side) / max(0.1f, center)
                    // sideRatio is 0 on the axis and about 1 at the side limit. Dots near the edge
                    // shrink by up to 28%, but never below 52% of their size.
                    val dotRadius = rampedWidth * (0.03f + positiveNoise(tipSeed, grainLayer, 457) * 0.07f) * (1f - sideRatio * 0.28f).coerceIn(0.52f, 1f)
                    // Outer and fast dots fade. With pressure 1.1, speed 0.5 and sideRatio 0,
                    // alpha runs from about 44 to 96 depending on noise, always clamped to 8..124.
                    paint.alpha = (
                        pressure * 32f +
                            18f +
                            positiveNoise(tipSeed, grainLayer, 461) * 52f -
                            speed * 18f -
                            sideRatio * 36f
                        ).toInt().coerceIn(8, 124)
                    canvas.drawCircle(
                        px + ux * forward + nx * side,
                        py + uy * forward + ux * side,
                        max(0.18f, dotRadius),
                        paint,
                    )
                }
            }
            // jitter lies in 0.54..1.40. With rampedWidth 4.48 and speed 0.5 the base step is 1.24
            // px, so grains land 0.67 to 1.74 px apart, and faster strokes space them further.
            val jitter = 0.54f + positiveNoise(seed, grainIndex, 457) * 0.86f
            distance += max(0.4f, rampedWidth * (0.195f + speed * 0.165f) * jitter)
            grainIndex += 1
        }
    }

    /**
     * Incremental watercolor uses the smaller of the two wet widths. With lineWidth 2 and width
     * about 9.27, wetWidth is max(9, 8.53) = 9, whereas drawWatercolorStroke would use 10.95 for
     * the same segment.
     */
    private fun drawWatercolorSegment(
        canvas: Canvas,
        stroke: RuntimeStroke,
        from: StrokePoint,
        to: StrokePoint,
        width: Float,
        pressure: Float,
        speed: Float,
        pointIndex: Int,
    ) {
        val wetWidth = max(stroke.lineWidth * 4.50f, width * 0.92f)
        drawWatercolorLine(
            canvas = canvas,
            stroke = stroke,
            from = from,
            to = to,
            baseWidth = wetWidth,
            pressure = pressure,
            speed = speed,
            pointIndex = pointIndex,
        )
    }

    /**
     * Replays every segment of the stroke with the same speed, pressure and width steps as
     * drawSegment, but with a wider wet width and the array index as pointIndex.
     */
    private fun drawWatercolorStroke(canvas: Canvas, stroke: RuntimeStroke) {
        // A stroke with no points draws nothing; a single point draws one point-mode dab.
        if (stroke.points.size <= 1) {
            stroke.points.firstOrNull()?.let { drawWatercolorPoint(canvas, stroke, it) }
            return
        }
        for (index in 1 until stroke.points.size) {
            val from = stroke.points[index - 1]
            val to = stroke.points[index]
            val distance = distanceBetween(from, to)
            // Near-duplicate points are skipped as in drawSegment. The next index still uses its
            // own true predecessor as from, so a skipped pair leaves no gap.
            if (distance <= 0.05f) continue
            val speed = segmentSpeed(from, to, distance)
            val pressure = effectivePressure(
                rawPressure = ((from.pressure + to.pressure) * 0.5f).coerceIn(0.08f, 2.5f),
                contactSize = ((from.contactSize + to.contactSize) * 0.5f).coerceIn(0f, 1f),
                speed = speed,
            )
            val width = artStrokeWidth(
                stroke = stroke,
                pressure = pressure,
                speed = speed,
                tilt = ((from.tilt + to.tilt) * 0.5f).coerceIn(0f, 1.35f),
            )
            // With lineWidth 2 this floor is 10.95, compared with 9 on the incremental path.
            val wetWidth = max(stroke.lineWidth * 5.475f, width * 1.12f)
            drawWatercolorLine(
                canvas = canvas,
                stroke = stroke,
                from = from,
                to = to,
                baseWidth = wetWidth,
                pressure = pressure,
                speed = speed,
                pointIndex = index,
            )
        }
    }

    /**
     * Lays one very faint stroked line under a row of overlapping dab stamps that wander slightly
     * off the path. Slower strokes, with lower speed, give wider and darker washes.
     */
    private fun drawWatercolorLine(
        canvas: Canvas,
        stroke: RuntimeStroke,
        from: StrokePoint,
        to: StrokePoint,
        baseWidth: Float,
        pressure: Float,
        speed: Float,
        pointIndex: Int,
    ) {
        // slowness is 1 when speed is 0 and 0 at the fastest speed.
        val slowness = 1f - speed
        val dx = to.x - from.x
        val dy = to.y - from.y
        val length = max(0.1f, sqrt(dx * dx + dy * dy))
        val ux = dx / length
        val uy = dy / length
        val nx = -uy
        val seed = segmentSeed(stroke, from, to, pointIndex)
        // The base line is almost invisible. With baseWidth 9, pressure 1 and speed 0, it has
        // stroke 8.46 and alpha int(3.9) = 3.
        configurePlainPaint(
            colorArgb = stroke.colorArgb,
            strokeWidth = baseWidth * (0.86f + pressure * 0.03f + slowness * 0.05f),
            alpha = (2f + pressure * 0.5f + slowness * 1.4f).toInt().coerceIn(2, 5),
        )
        canvas.drawLine(from.x, from.y, to.x, to.y, paint)

        // The first dab starts between 0 and max(0.45, 9% of baseWidth) into the segment.
        var distance = positiveNoise(seed, 0, 503) * max(0.45f, baseWidth * 0.09f)
        var unitIndex = 0
        // Dabs are placed along the segment until the next position passes its end. The step has a
        // 0.54 px floor, so the loop always finishes.
        while (distance < length) {
            val wetSeed = seed + unitIndex * 11.917f
            val wet = positiveNoise(wetSeed, unitIndex, 509)
            // Each dab's pressure varies between 0.90 and 1.12 times the segment pressure.
            val dabPressure = pressure * (0.90f + wet * 0.22f)
            val along = signedNoise(wetSeed, unitIndex, 523) * baseWidth * 0.030f
            val side = signedNoise(wetSeed, unitIndex, 521) * baseWidth * (0.055f + slowness * 0.035f)
            val offsetX = nx * side + ux * along
            val offsetY = ux * side + uy * along
            // With baseWidth 9, pressure 1 and speed 0, the radius is about 4.2 to 4.6. Since dabs
            // are spaced only about 1 px apart, they overlap heavily into a continuous wash.
            val radius = max(
                1.4f,
                baseWidth * (0.365f + slowness * 0.075f + positiveNoise(wetSeed, unitIndex, 541) * 0.05f + dabPressure * 0.025f),
            )
            drawWatercolorDab(
                canvas = canvas,
                stroke = stroke,
                centerX = from.x + ux * distance + offsetX,
                centerY = from.y + uy * distance + offsetY,
                radius = radius,
                pressure = dabPressure,
                speed = speed,
                seed = wetSeed,
                unitIndex = unitIndex,
                lineMode = true,
            )
            // With baseWidth 9 and speed 0, the spacing is 1.08 px times jitter 0.70..1.12, which
            // gives 0.76 to 1.21 px.
            val jitter = 0.70f + positiveNoise(seed, unitIndex, 577) * 0.42f
            distance += max(0.54f, baseWidth * (0.12f + speed * 0.085f) * jitter)
            unitIndex += 1
        }
    }

    /**
     * A single watercolor tap becomes one larger, more opaque point-mode dab. With lineWidth 2 and
     * pressure about 1.03, baseWidth is 10.05 and the radius about 4.23.
     */
    private fun drawWatercolorPoint(canvas: Canvas, stroke: RuntimeStroke, point: StrokePoint) {
        val pressure = effectivePressure(point.pressure, point.contactSize, 0f)
        val baseWidth = max(5.25f, stroke.lineWidth * 5.025f)
        // The seed comes from position, time, width and the color's RGB bits, so identical taps
        // reproduce identical dabs.
        val seed = point.x * 0.29f + point.y * 0.41f + point.eventTimeMillis * 0.0019f + stroke.lineWidth * 5.37f + (stroke.colorArgb and 0xFFFFFF) * 0.000011f
        drawWatercolorDab(
            canvas = canvas,
            stroke = stroke,
            centerX = point.x,
            centerY = point.y,
            radius = max(1.5f, baseWidth * (0.38f + 0.04f * pressure)),
            pressure = pressure,
            speed = 0f,
            seed = seed,
            unitIndex = 0,
            lineMode = false,
        )
    }

    /**
     * Builds one dab from three layers: a wash stamp, a sometimes-drawn darker core stamp and a
     * ring of tiny particles near the edge. lineMode selects the faint values used along lines;
     * otherwise the stronger single-tap values apply.
     */
    private fun drawWatercolorDab(
        canvas: Canvas,
        stroke: RuntimeStroke,
        centerX: Float,
        centerY: Float,
        radius: Float,
        pressure: Float,
        speed: Float,
        seed: Float,
        unitIndex: Int,
        lineMode: Boolean,
    ) {
        val slowness = 1f - speed
        // The wash spreads 3–11% past the radius in line mode and 8–24% for a tap.
        val wetRadius = radius * if (lineMode) {
            1.03f + positiveNoise(seed, unitIndex, 601) * 0.08f
        } else {
            1.08f + positiveNoise(seed, unitIndex, 601) * 0.16f
        }
        // Examples at pressure 1 and speed 0: a line dab gets int(43) = 43, within 30..50, and a
        // tap gets 89, within 62..96.
        val washAlpha = if (lineMode) {
            (32f + pressure * 4f + slowness * 7f).toInt().coerceIn(30, 50)
        } else {
            (68f + pressure * 9f + slowness * 12f).toInt().coerceIn(62, 96)
        }
        drawWatercolorStamp(canvas, stroke.colorArgb, centerX, centerY, wetRadius, washAlpha)

        // A tap always gets the dense core. Along a line, only dabs whose noise exceeds 0.62 get
        // one, roughly 38% of them, which leaves uneven pigment pools.
        if (!lineMode || positiveNoise(seed, unitIndex, 609) > 0.62f) {
            val denseAlpha = if (lineMode) {
                (8f + pressure * 3f + slowness * 2f).toInt().coerceIn(7, 15)
            } else {
                (28f + pressure * 7f + slowness * 5f).toInt().coerceIn(24, 44)
            }
            drawWatercolorStamp(
                canvas = canvas,
                colorArgb = darkenColor(stroke.colorArgb, 0.04f),
                centerX = centerX + signedNoise(seed, unitIndex, 611) * radius * 0.10f,
                centerY = centerY + signedNoise(seed, unitIndex, 613) * radius * 0.10f,
                radius = radius * (0.50f + positiveNoise(seed, unitIndex, 617) * 0.16f),
                alpha = denseAlpha,
            )
        }

        // The particle paint is reconfigured here because paint may still hold stroke settings
        // from drawWatercolorLine.
        configureParticleFill(stroke.colorArgb)
        // A line dab with radius 4.4 gets int(3.79) = 3 particles. A tap with radius 4.23 and
        // pressure 1.03 gets int(8.93) = 8.
        val particleCount = if (lineMode) {
            (3f + radius * 0.18f).toInt().coerceIn(3, 8)
        } else {
            (6f + radius * 0.40f + pressure * 1.2f).toInt().coerceIn(6, 15)
        }
        repeat(particleCount) { index ->
            val particleSeed = seed + index * 6.733f
            val angle = positiveNoise(particleSeed, index, 619) * PI.toFloat() * 2f
            // Particles sit on a ring near the wash edge: 0.86–1.10 of wetRadius for lines and
            // 0.78–1.14 for taps.
            val distance = if (lineMode) {
                wetRadius * (0.86f + positiveNoise(particleSeed, index, 631) * 0.24f)
            } else {
                wetRadius * (0.78f + positiveNoise(particleSeed, index, 631) * 0.36f)
            }
            val px = centerX + cos(angle) * distance
            val py = centerY + sin(angle) * distance
            val dotRadius = radius * if (lineMode) {
                0.016f + positiveNoise(particleSeed, index, 641) * 0.03f
            } else {
                0.025f + positiveNoise(particleSeed, index, 641) * 0.055f
            }
            // Particle alpha stays between 1 and 5, so the specks only tint the edge faintly.
            paint.alpha = if (lineMode) {
                (1f + positiveNoise(particleSeed, index, 643) * 2f).toInt().coerceIn(1, 3)
            } else {
                (1f + positiveNoise(particleSeed, index, 643) * 3f + slowness * 1.4f).toInt().coerceIn(1, 5)
            }
            canvas.drawCircle(px, py, max(0.32f, dotRadius), paint)
        }
    }

    /**
     * Scales the cached 96 px dab for this color into a square of side 2×radius centered on the
     * point.
     */
    private fun drawWatercolorStamp(
        canvas: Canvas,
        colorArgb: Int,
        centerX: Float,
        centerY: Float,
        radius: Float,
        alpha: Int,
    ) {
        val bitmap = watercolorDabBitmap(colorArgb)
        dabRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
        // Resetting clears any previous state before the flags and alpha are set again.
        stampPaint.reset()
        stampPaint.apply {
            isAntiAlias = true
            isFilterBitmap = true
            isDither = true
            this.alpha = alpha.coerceIn(0, 255)
        }
        // Passing a null source rectangle draws the whole bitmap into dabRect.
        canvas.drawBitmap(bitmap, null, dabRect, stampPaint)
    }

    private fun drawCrayonSegment(
        canvas: Canvas,
        stroke: RuntimeStroke,
        from: StrokePoint,
        to: StrokePoint,
        width: Float,
        pressure: Float,
        speed: Float,
        tilt: Float,
        orientation: Float,
        pointIndex: Int,
    ) {
        val ramp = strokeStartRamp(pointIndex)
        val rampedWidth = width * ramp
        val tiltAmount = (tilt / 1.1f).coerceIn(0f, 1f)
        // The first four indices use butt caps, so the thin ramp-up segments do not bulge into
        // round blobs.
        val cap = artStrokeCap(pointIndex)
        // At full ramp with pressure 1, speed 0 and tilt 0, alpha is 220. At index 0 the 0.30 ramp
        // gives 66, which is raised to the floor of 88. The minimum width tapers with the ramp
        // through rampedMinWidth.
        configureTexturedPaint(
            brush = DrawingBrush.Crayon,
            colorArgb = stroke.colorArgb,
            strokeWidth = max(rampedMinWidth(3f, ramp), rampedWidth * (0.96f + pressure * 0.08f + tiltAmount * 0.18f)),
            alpha = (182f + pressure * 38f - speed * 18f - tiltAmount * 18f).let { (it * ramp).toInt().coerceIn(88, 235) },
            strokeCap = cap,
        )
        // Must run after configureTexturedPaint, which installs the shader and resets its matrix
        // to identity. This call then rotates the texture along the segment.
        alignTextureToSegment(DrawingBrush.Crayon, from, to, pointIndex, texturePaint.strokeWidth, orientation, tilt)
        canvas.drawLine(from.x, from.y, to.x, to.y, texturePaint)

        val dx = to.x - from.x
        val dy = to.y - from.y
        val distance = max(0.1f, sqrt(dx * dx + dy * dy))
        val normalX = -dy / distance
        val normalY = dx / distance
        // The second pass is offset across the line by up to 16–24% of the unramped width. The
        // sign of the offset varies per segment.
        val grainOffset = signedNoise(from.y + to.x, pointIndex, 11) * width * (0.16f + tiltAmount * 0.08f)
        // The second pass gets its own alpha and width. With pressure 1, tilt 0 and full ramp it
        // has alpha 122, within 42..142, and width 0.58 of the ramped width.
        configureTexturedPaint(
            brush = DrawingBrush.Crayon,
            colorArgb = darkenColor(stroke.colorArgb, 0.10f),
            strokeWidth = max(rampedMinWidth(1.8f, ramp), rampedWidth * (0.58f + tiltAmount * 0.10f)),
            alpha = (82f + pressure * 40f - tiltAmount * 10f).let { (it * ramp).toInt().coerceIn(42, 142) },
            strokeCap = cap,
        )
        // Adding 97 to the index gives this pass different texture jitter and offset from the
        // first pass.
        alignTextureToSegment(DrawingBrush.Crayon, from, to, pointIndex + 97, texturePaint.strokeWidth, orientation, tilt)
        canvas.drawLine(
            from.x + normalX * grainOffset,
            from.y + normalY * grainOffset,
            to.x + normalX * grainOffset,
            to.y + normalY * grainOffset,
            texturePaint,
        )
    }

    /**
     * Used by crayon together with the start ramp.
     */
    private fun artStrokeCap(pointIndex: Int): Paint.Cap = when {
        pointIndex <= 3 -> Paint.Cap.BUTT
        else -> Paint.Cap.ROUND
    }

    private fun pencilStrokeCap(pointIndex: Int): Paint.Cap = when {
        pointIndex <= 2 -> Paint.Cap.BUTT
        else -> Paint.Cap.SQUARE
    }

    /**
     * Full ramp returns the normal minimum. Example: a minimum of 3 at ramp 0.30 becomes 3 × (0.32
     * + 0.138) = 1.374, and at ramp 0.78 it becomes about 2.04. It never drops below 0.35.
     */
    private fun rampedMinWidth(normalMinWidth: Float, ramp: Float): Float {
        if (ramp >= 1f) return normalMinWidth
        return max(0.35f, normalMinWidth * (0.32f + ramp * 0.46f))
    }

    /**
     * Resets and then rebuilds paint completely, because the same Paint also serves fill
     * particles. Alpha is applied after color, so it replaces the color's own alpha.
     */
    private fun configurePlainPaint(
        colorArgb: Int,
        strokeWidth: Float,
        alpha: Int,
        strokeCap: Paint.Cap = Paint.Cap.ROUND,
    ) {
        paint.reset()
        paint.apply {
            isAntiAlias = true
            isDither = true
            style = Paint.Style.STROKE
            this.strokeCap = strokeCap
            strokeJoin = Paint.Join.ROUND
            color = colorArgb
            this.strokeWidth = strokeWidth
            this.alpha = alpha.coerceIn(0, 255)
            shader = null
            xfermode = null
        }
    }

    private fun configureParticleStroke(
        colorArgb: Int,
        strokeCap: Paint.Cap,
    ) {
        paint.reset()
        paint.apply {
            isAntiAlias = true
            isDither = true
            style = Paint.Style.STROKE
            this.strokeCap = strokeCap
            strokeJoin = Paint.Join.ROUND
            color = colorArgb
            shader = null
            xfermode = null
        }
    }

    /**
     * Sets only the color. Callers set paint.alpha per dot after this call.
     */
    private fun configureParticleFill(colorArgb: Int) {
        paint.reset()
        paint.apply {
            isAntiAlias = true
            isDither = true
            style = Paint.Style.FILL
            color = colorArgb
            shader = null
            xfermode = null
        }
    }

    /**
     * Looks up or builds the cached texture shader and resets its local matrix to identity.
     * Without an alignTextureToSegment call afterwards, as in drawPoint, the texture stays aligned
     * to canvas coordinates.
     */
    private fun configureTexturedPaint(
        brush: DrawingBrush,
        colorArgb: Int,
        strokeWidth: Float,
        alpha: Int,
        strokeCap: Paint.Cap = Paint.Cap.ROUND,
    ) {
        texturePaint.reset()
        texturePaint.apply {
            isAntiAlias = true
            isDither = true
            style = Paint.Style.STROKE
            this.strokeCap = strokeCap
            strokeJoin = Paint.Join.ROUND
            this.strokeWidth = strokeWidth
            this.alpha = alpha.coerceIn(0, 255)
            val shader = textureShader(brush, colorArgb)
            textureMatrix.reset()
            shader.setLocalMatrix(textureMatrix)
            this.shader = shader
            xfermode = null
        }
    }

    private fun configureTexturedFill(brush: DrawingBrush, colorArgb: Int, alpha: Int) {
        texturePaint.reset()
        texturePaint.apply {
            isAntiAlias = true
            isDither = true
            style = Paint.Style.FILL
            this.alpha = alpha.coerceIn(0, 255)
            val shader = textureShader(brush, colorArgb)
            textureMatrix.reset()
            shader.setLocalMatrix(textureMatrix)
            this.shader = shader
            xfermode = null
        }
    }

    /**
     * Rotates texturePaint's shader about the segment start to follow the stroke direction, then
     * shifts it by a small offset. It returns without doing anything if no shader is set.
     */
    private fun alignTextureToSegment(
        brush: DrawingBrush,
        from: StrokePoint,
        to: StrokePoint,
        pointIndex: Int,
        strokeWidth: Float,
        orientation: Float,
        tilt: Float,
    ) {
        val shader = texturePaint.shader ?: return
        val segmentDegrees = Math.toDegrees(atan2((to.y - from.y).toDouble(), (to.x - from.x).toDouble())).toFloat()
        val orientationDegrees = Math.toDegrees(orientation.toDouble()).toFloat()
        // Tilt above 0.08 pulls the texture angle toward the stylus orientation, by at most 45%.
        // For example, tilt 0.33 gives a blend of 0.3, so a 0° segment with orientation 1.0 rad
        // (57.3°) is rotated to about 17.2°.
        val tiltBlend = if (tilt > 0.08f) ((tilt / 1.1f).coerceIn(0f, 0.45f)) else 0f
        val alignedDegrees = segmentDegrees * (1f - tiltBlend) + orientationDegrees * tiltBlend
        val jitterAngle = signedNoise(from.x + to.y, pointIndex, 29) * if (brush == DrawingBrush.Crayon) 11f else 5f
        val offsetX = signedNoise(from.y + to.x, pointIndex, 31) * strokeWidth * 0.45f
        val offsetY = signedNoise(from.x - to.y, pointIndex, 37) * strokeWidth * 0.45f
        textureMatrix.reset()
        // setRotate replaces the whole matrix, and the translation is then applied after it, so
        // the offset is in canvas space.
        textureMatrix.setRotate(alignedDegrees + jitterAngle, from.x, from.y)
        textureMatrix.postTranslate(offsetX, offsetY)
        shader.setLocalMatrix(textureMatrix)
    }

    private fun alignTextureToStroke(stroke: RuntimeStroke, strokeWidth: Float, salt: Int = 0) {
        val shader = texturePaint.shader ?: return
        val first = stroke.points.firstOrNull() ?: return
        val last = stroke.points.lastOrNull() ?: first
        val dx = last.x - first.x
        val dy = last.y - first.y
        val rotationDegrees = if (dx == 0f && dy == 0f) {
            0f
        } else {
            Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
        }
        val seed = first.x * 0.31f + first.y * 0.17f + last.x * 0.11f + last.y * 0.23f + salt * 4.13f
        val jitterAngle = signedNoise(seed, 0, 331) * 4f
        val offsetX = signedNoise(seed, 1, 337) * strokeWidth * 0.65f
        val offsetY = signedNoise(seed, 2, 347) * strokeWidth * 0.65f
        textureMatrix.reset()
        textureMatrix.setRotate(rotationDegrees + jitterAngle, first.x, first.y)
        textureMatrix.postTranslate(offsetX, offsetY)
        shader.setLocalMatrix(textureMatrix)
    }

    /**
     * Example: Pencil with lineWidth 4, pressure 1.1, speed 0.5 and tilt 0.55 gives 4.32 × 1.022 ×
     * 0.94 × 1.08 ≈ 4.48. The result never drops below 0.6.
     */
    private fun artStrokeWidth(
        stroke: RuntimeStroke,
        pressure: Float,
        speed: Float,
        tilt: Float,
    ): Float {
        val base = resolveStrokeWidth(stroke.brush, stroke.lineWidth)
        val normalizedPressure = pressure.coerceIn(0.08f, 2.20f)
        // Pressure can scale the width to between 0.80 and 1.26. Speed trims it from 1.03 down to
        // 0.85, and tilt widens only pencil (up to +16%) and crayon (up to +24%).
        val pressureFactor = (0.78f + normalizedPressure * 0.22f).coerceIn(0.72f, 1.26f)
        val speedFactor = (1.03f - speed.coerceIn(0f, 1f) * 0.18f).coerceIn(0.78f, 1.05f)
        val tiltFactor = (tilt / 1.1f).coerceIn(0f, 1f)
        val tiltBonus = when (stroke.brush) {
            DrawingBrush.Pencil -> 1f + tiltFactor * 0.16f
            DrawingBrush.Crayon -> 1f + tiltFactor * 0.24f
            else -> 1f
        }
        return max(0.6f, base * pressureFactor * speedFactor * tiltBonus)
    }

    /**
     * Example: raw 1.0 with contact 0.2 and speed 0 gives a contact term of 0.78 + 0.48 ×
     * √(0.2/0.45) ≈ 1.10 and a blend of 0.38. The result is 0.62 + 0.418 + 0.06 ≈ 1.10. The same
     * reading with contact 0 uses a blend of 0.12 and gives about 1.03.
     */
    private fun effectivePressure(
        rawPressure: Float,
        contactSize: Float,
        speed: Float,
    ): Float {
        val normalizedPressure = rawPressure.coerceIn(0.08f, 2.50f)
        val normalizedContact = contactSize.coerceIn(0f, 0.45f)
        val contactPressure = sqrt(normalizedContact / 0.45f).coerceIn(0f, 1f) * 0.48f + 0.78f
        // Near-default pressure readings lean more on the reported contact size.
        val contactBlend = if (normalizedPressure in 0.88f..1.12f && contactSize > 0.001f) 0.38f else 0.12f
        return (
            normalizedPressure * (1f - contactBlend) +
                contactPressure * contactBlend +
                (1f - speed.coerceIn(0f, 1f)) * 0.06f
            ).coerceIn(0.35f, 2.20f)
    }

    /**
     * Non-finite inputs count as 0, so 0.4 paired with NaN averages to 0.2. The result is clamped
     * to ±1.58 radians.
     */
    private fun averageOrientation(first: Float, second: Float): Float {
        return ((finiteOrZero(first) + finiteOrZero(second)) * 0.5f).coerceIn(-1.58f, 1.58f)
    }

    /**
     * Speed is normalized so that 1.9 px per ms maps to 1. For example, 9.5 px in 10 ms gives 0.5.
     * Equal or reversed timestamps are treated as 1 ms apart.
     */
    private fun segmentSpeed(from: StrokePoint, to: StrokePoint, distance: Float): Float {
        val elapsed = (to.eventTimeMillis - from.eventTimeMillis).coerceAtLeast(1L).toFloat()
        val pixelPerMs = distance / elapsed
        return (pixelPerMs / 1.9f).coerceIn(0f, 1f)
    }

    private fun distanceBetween(from: StrokePoint, to: StrokePoint): Float {
        val dx = to.x - from.x
        val dy = to.y - from.y
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * Builds, on first use for each brush and color pair, a tiling texture whose pixels all share
     * the stroke's RGB color and differ only in alpha. Pencil and the default case use 96 px
     * tiles, and crayon uses 128 px.
     */
    private fun textureShader(brush: DrawingBrush, colorArgb: Int): BitmapShader {
        val brushId = when (brush) {
            DrawingBrush.Pencil -> 1L
            DrawingBrush.Crayon -> 2L
            DrawingBrush.Watercolor -> 3L
            else -> 0L
        }
        // Brush id in the high 32 bits, ARGB color in the low 32 bits.
        val key = (brushId shl 32) xor (colorArgb.toLong() and 0xFFFFFFFFL)
        return textureShaders.getOrPut(key) {
            val size = when (brush) {
                DrawingBrush.Watercolor -> 160
                DrawingBrush.Crayon -> 128
                else -> 96
            }
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val pixels = IntArray(size * size)
            // This keeps bits 8–23 of the key, which are the red and green bytes. For example,
            // 0xFF336699 gives 0x3366 = 13158 and a seed of about 223.7, so colors that differ
            // only in alpha or blue share a grain pattern.
            val seed = ((key ushr 8) and 0xFFFFL) * 0.017f
            val red = Color.red(colorArgb)
            val green = Color.green(colorArgb)
            val blue = Color.blue(colorArgb)
            for (y in 0 until size) {
                for (x in 0 until size) {
                    val alpha = when (brush) {
                        DrawingBrush.Watercolor -> {
                            val column = x / 23
                            val cloud = hashNoise(x / 14, y / 14, 83, seed) * 0.42f +
                                hashNoise(y / 31 + column, y / 20, 89, seed) * 0.34f +
                                hashNoise(x / 37 - y / 29, y / 35 + x / 41, 97, seed) * 0.24f
                            val pigment = hashNoise(x / 8 + y / 19, y / 8, 101, seed) * 0.55f +
                                hashNoise(x / 17, y / 11 - column, 103, seed) * 0.45f
                            val grain = hashNoise(x / 3, y / 3, 107, seed)
                            val pit = if (grain < 0.13f && pigment < 0.56f) 30 else 0
                            ((cloud * 0.58f + pigment * 0.34f + grain * 0.08f) * 112f + 58f - pit +
                                hashNoise(x, y, 109, seed) * 18f)
                                .toInt()
                                .coerceIn(28, 178)
                        }
                        // Crayon pixels are fully clear, light (alpha 22..93) or heavy (alpha
                        // 104..231), which leaves bare paper gaps between waxy patches.
                        DrawingBrush.Crayon -> {
                            val grain = hashNoise(x, y, 13, seed)
                            val shape = hashNoise(x / 2, y / 2, 17, seed) * 0.45f +
                                hashNoise(x / 5, y / 4, 19, seed) * 0.35f +
                                hashNoise(x / 11, y / 7, 23, seed) * 0.20f
                            val grit = hashNoise(y / 3 + x, y - x / 5, 29, seed) * 0.55f +
                                hashNoise(x / 3 - y / 2, y / 6 + x / 8, 31, seed) * 0.45f
                            val coverage = shape * 0.48f + grit * 0.34f + grain * 0.18f
                            // Kotlin's && binds tighter than ||. A pixel is clear when coverage is
                            // below 0.20, or when grain is below 0.18 and shape is below 0.56.
                            if (coverage < 0.20f || grain < 0.18f && shape < 0.56f) {
                                0
                            } else if (coverage < 0.42f) {
                                22 + (hashNoise(x, y, 37, seed) * 72f).toInt()
                            } else {
                                104 + (hashNoise(x, y, 41, seed) * 128f).toInt()
                            }
                        }
                        else -> {
                            // Pencil texture mixes fine grain, short streaks and paper noise.
                            // Pixels are clear below 0.38, light (18..79) below 0.74, and dark
                            // (72..181) above that.
                            val grain = hashNoise(x, y, 53, seed)
                            val streak = hashNoise(x / 2 + y / 13, y, 59, seed) * 0.58f +
                                hashNoise(x / 7 - y / 5, y / 2, 61, seed) * 0.42f
                            val paper = hashNoise(x / 3, y / 3, 67, seed) * 0.42f +
                                hashNoise(x, y, 71, seed) * 0.58f
                            val shape = grain * 0.42f + streak * 0.34f + paper * 0.24f
                            if (shape < 0.38f) {
                                0
                            } else if (shape < 0.74f) {
                                18 + (hashNoise(x, y, 73, seed) * 62f).toInt()
                            } else {
                                72 + (hashNoise(x, y, 79, seed) * 110f).toInt()
                            }
                        }
                    }
                    // Only alpha varies across the tile; RGB is always the stroke color.
                    pixels[y * size + x] = Color.argb(alpha, red, green, blue)
                }
            }
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
            // REPEAT tiling lets one small tile cover a line of any length.
            BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
    }

    /**
     * Builds a 96 px round blot with a ragged edge, dry patches and specks, cached per ARGB color.
     * The seed takes the red and green bytes the same way textureShader does, with a different
     * scale.
     */
    private fun watercolorDabBitmap(colorArgb: Int): Bitmap {
        val key = (colorArgb.toLong() and 0xFFFFFFFFL) xor 0x400000000L
        return watercolorDabBitmaps.getOrPut(key) {
            val size = 96
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val pixels = IntArray(size * size)
            // The center is 47.5 and the radius 41.28. Corner pixels lie about 1.63 radii out,
            // beyond any edge limit, so the square's corners are transparent.
            val center = (size - 1) * 0.5f
            val radius = size * 0.43f
            val seed = ((key ushr 8) and 0xFFFFL) * 0.021f
            val red = Color.red(colorArgb)
            val green = Color.green(colorArgb)
            val blue = Color.blue(colorArgb)

            for (y in 0 until size) {
                for (x in 0 until size) {
                    val dx = (x - center) / radius
                    val dy = (y - center) / radius
                    val centeredDistance = sqrt(dx * dx + dy * dy)
                    val coarse = hashNoise(x / 6, y / 6, 701, seed)
                    val cloud = hashNoise(x / 13 + y / 21, y / 15, 709, seed)
                    val pigment = hashNoise(x / 29 - y / 17, y / 27 + x / 31, 719, seed)
                    // The three weights sum to 1, so edgeNoise lies in -0.12..0.12. That puts the
                    // edge limit between 0.80 and 1.04 radii.
                    val edgeNoise = (coarse * 0.42f + cloud * 0.36f + pigment * 0.22f - 0.5f) * 0.24f
                    // Irregular edge radius of the dab.
                    val edgeLimit = 0.92f + edgeNoise
                    // edgeBand falls linearly from 1 to 0 over the last 0.26 radii before the
                    // edge. For example, distance 0.79 with limit 0.92 gives 0.5.
                    val edgeBand = ((edgeLimit - centeredDistance) / 0.26f).coerceIn(0f, 1f)
                    val dryLeaf = hashNoise(x / 9, y / 9, 727, seed) * 0.40f +
                        hashNoise(x / 17 + y / 23, y / 14, 733, seed) * 0.36f +
                        hashNoise(x / 31 - y / 19, y / 29 + x / 37, 739, seed) * 0.24f
                    val grain = hashNoise(x / 3, y / 3, 743, seed)
                    val speck = hashNoise(x, y, 751, seed)
                    val centerWeight = ((0.86f - centeredDistance) / 0.86f).coerceIn(0f, 1f)
                    // e²(3 − 2e) smooths that ramp, so e = 0.5 stays 0.5. The second factor lets
                    // density reach up to 1.16 at the centre.
                    var density = edgeBand * edgeBand * (3f - edgeBand * 2f) *
                        (0.40f + dryLeaf * 0.66f + centerWeight * 0.10f)
                    // These lowered spots break up the wash: grain pits, single specks, and
                    // thinning in the outer 18% near the edge.
                    if (grain < 0.12f && dryLeaf < 0.62f) density *= 0.62f
                    if (speck < 0.045f) density *= 0.48f
                    if (centeredDistance > edgeLimit * 0.82f && hashNoise(x, y, 757, seed) < 0.24f) density *= 0.34f
                    if (centeredDistance > edgeLimit && hashNoise(x, y, 761, seed) < 0.72f) density = 0f
                    // Density 1 maps to alpha 188, which is also the cap. Pixels with alpha 0 or 1
                    // are stored fully transparent.
                    val alpha = (density * 188f).toInt().coerceIn(0, 188)
                    pixels[y * size + x] = if (alpha <= 1) Color.TRANSPARENT else Color.argb(alpha, red, green, blue)
                }
            }

            bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
            bitmap
        }
    }

    /**
     * Takes the fractional part of a large-scaled sine and maps it to -1..1. The same seed, index
     * and salt always give the same value, which is what makes every mark reproducible. Callers
     * use distinct salts to draw independent values from one seed.
     */
    private fun signedNoise(seed: Float, index: Int, salt: Int): Float {
        val value = sin(seed * 12.9898f + index * 78.233f + salt * 37.719f) * 43758.5453f
        return (value - floor(value)) * 2f - 1f
    }

    /**
     * Same hash mapped to 0..1.
     */
    private fun positiveNoise(seed: Float, index: Int, salt: Int): Float {
        return (signedNoise(seed, index, salt) + 1f) * 0.5f
    }

    /**
     * Mixes both endpoints, the start time, the index, the width and the RGB bits. Redrawing the
     * same segment therefore repeats its grains, while neighbouring segments differ.
     */
    private fun segmentSeed(
        stroke: RuntimeStroke,
        from: StrokePoint,
        to: StrokePoint,
        pointIndex: Int,
    ): Float {
        return from.x * 0.173f +
            from.y * 0.319f +
            to.x * 0.071f +
            to.y * 0.127f +
            from.eventTimeMillis * 0.0011f +
            pointIndex * 9.173f +
            stroke.lineWidth * 3.719f +
            (stroke.colorArgb and 0xFFFFFF) * 0.000007f
    }

    /**
     * Integer inputs let callers divide pixel coordinates to get blocky cells. For example, x / 14
     * gives 14 px columns that share one value.
     */
    private fun hashNoise(x: Int, y: Int, salt: Int, seed: Float): Float {
        val value = sin(x * 12.9898f + y * 78.233f + salt * 37.719f + seed * 19.191f) * 43758.5453f
        return value - floor(value)
    }

    /**
     * NaN and ±infinity both fail the comparison, so both become 0.
     */
    private fun finiteOrZero(value: Float): Float {
        return if (abs(value) <= Float.MAX_VALUE) value else 0f
    }

    /**
     * Scales RGB toward black and keeps alpha. For example, amount 0.10 turns red 200 into 180.
     */
    private fun darkenColor(color: Int, amount: Float): Int {
        val keep = 1f - amount.coerceIn(0f, 1f)
        val red = (Color.red(color) * keep).toInt()
        val green = (Color.green(color) * keep).toInt()
        val blue = (Color.blue(color) * keep).toInt()
        return Color.argb(
            Color.alpha(color),
            red.coerceIn(0, 255),
            green.coerceIn(0, 255),
            blue.coerceIn(0, 255),
        )
    }

    /**
     * Indices 0 and 1 draw at 30% width, then 55%, 78% and 92%, and full width from index 5 on.
     */
    private fun strokeStartRamp(pointIndex: Int): Float = when {
        pointIndex <= 1 -> 0.30f
        pointIndex == 2 -> 0.55f
        pointIndex == 3 -> 0.78f
        pointIndex == 4 -> 0.92f
        else -> 1.0f
    }

}
