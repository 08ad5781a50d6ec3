/*
 * Turns raw stylus points into evenly spaced brush dabs. Each input is smoothed toward the
 * previous knot. The midpoint between consecutive knots ends a quadratic curve whose control point
 * is the earlier knot. The Sampler flattens each curve into lines and emits a dab every spacing
 * units of travelled length, carrying the leftover distance between calls. After finish, further
 * points are ignored; previewTail returns the dabs finishing would add, without changing any
 * state.
 */
package org.melvovik.drawcomic.drawing

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.hypot

const val NATURAL_BRUSH_RENDERING_VERSION = 1

const val GRAPHITE_RENDERING_VERSION = 2

const val PRECISION_NATURAL_VERSION = 2

const val PRECISION_GRAPHITE_VERSION = 3

private const val HALF_TURN = PI.toFloat()

/**
 * Orientation repeats every half turn, so the difference is wrapped into -π/2..π/2. For example,
 * going from 0.1 to 3.0 gives a delta of 2.9, which wraps to about -0.24, so the blend turns
 * backwards.
 */
internal fun mixOrientation(from: Float, to: Float, amount: Float): Float {

    var delta = (to - from) % HALF_TURN

    if (delta > HALF_TURN / 2f) delta -= HALF_TURN

    else if (delta < -HALF_TURN / 2f) delta += HALF_TURN

    return from + delta * amount

}

class BrushStrokeGeometry(
    val spacing: Float,
    private val usesFullTiltRange: Boolean = true
) {

    private val sampler = Sampler(spacing)
    private var lastInput: StrokePoint? = null
    private var lastKnot: BrushDab? = null
    private var curveStart: BrushDab? = null

    val dabs: List<BrushDab> get() = sampler.output
    var isFinished = false
        private set






    fun add(point: StrokePoint) {
        if (isFinished || !point.x.isFinite() || !point.y.isFinite()) return
        val previous = lastInput
        // A non-finite pressure defaults to 1, and a non-finite tilt defaults to 0.
        val pressure = point.pressure.finite(1f).coerceIn(0.05f, 2.5f)
        val tilt = point.tilt.finite(0f).coerceIn(
            0f,
            if (usesFullTiltRange) Math.PI.toFloat() / 2f else 1.35f
        )
        val orientation = if (usesFullTiltRange) point.orientation.finite(0f) else 0f

        if (previous == null) {
            BrushDab(
                point.x,
                point.y,
                pressure,
                0f,
                tilt,
                orientation = orientation
            ).also { first ->
                    sampler.output += first
                    curveStart = first
                    lastKnot = first
                    lastInput = point
                }
            return
        }

        val distance = hypot(point.x - previous.x, point.y - previous.y)
        // A point closer than 0.001 to the last input is dropped, and lastInput stays unchanged.
        if (distance < 0.001f) return
        // Elapsed time is held to at least 1 ms to avoid dividing by zero. A speed of 1.9 units
        // per millisecond or more maps to 1.
        val rawSpeed = distance / (point.eventTimeMillis - previous.eventTimeMillis).coerceAtLeast(1L)
        val speed = (rawSpeed / 1.9f).coerceIn(0f, 1f)
        val preparedKnot = lastKnot!!
        // Follow factors grow with distance. A 3-unit move carries 1 − e⁻¹ ≈ 63% of the pressure
        // change, so short moves barely alter pressure.
        val pressureFollow = 1f - exp(-distance / 3f)
        val speedFollow = 1f - exp(-distance / 10f)
        val preparedInput = BrushDab(
            x = point.x,
            y = point.y,
            pressure = preparedKnot.pressure + (pressure - preparedKnot.pressure) * pressureFollow,
            speed = preparedKnot.speed + (speed - preparedKnot.speed) * speedFollow,
            tilt = preparedKnot.tilt + (tilt - preparedKnot.tilt) * pressureFollow,
            orientation = mixOrientation(preparedKnot.orientation, orientation, pressureFollow)
        )
        // The curve ends halfway to the new input, with the old knot as control point, so
        // consecutive curves join smoothly.
        val endpoint = preparedKnot.mix(preparedInput, 0.5f)
        sampler.quadratic(curveStart!!, preparedKnot, endpoint)
        curveStart = endpoint
        lastKnot = preparedInput
        lastInput = point
    }





    fun previewTail(): List<BrushDab> {
        if (isFinished || lastKnot == null) return emptyList()
        // The fork copies travelled and residual but starts with an empty output, so only the tail
        // dabs come back.
        return sampler.fork().also {
            val knot = lastKnot!!
            it.quadratic(curveStart!!, knot, knot)
            it.endpoint(knot)
        }.output
    }

    fun finish() {
        if (isFinished) return
        lastKnot?.let { knot ->
            sampler.quadratic(curveStart!!, knot, knot)
            sampler.endpoint(knot)
        }
        isFinished = true
    }

    private fun Float.finite(fallback: Float) = if (isFinite()) this else fallback

    private class Sampler(val spacing: Float) {
        val output = mutableListOf<BrushDab>()
        private var travelled = 0f
        private var residual = 0f

        fun fork() = Sampler(spacing).also {
            it.travelled = travelled
            it.residual = residual
        }

        fun quadratic(a: BrushDab, b: BrushDab, c: BrushDab, depth: Int = 0) {
            val lineX = a.x - 2f * b.x + c.x
            val lineY = a.y - 2f * b.y + c.y
            // |a − 2b + c| / 4 is the curve's greatest deviation from its chord. Below 0.06, or at
            // depth 12, the curve is treated as a straight line.
            if (depth >= 12 || hypot(lineX, lineY) * 0.25f <= 0.06f) {
                line(a, c)
                return
            }
            val leftControl = a.mix(b, 0.5f)
            val rightControl = b.mix(c, 0.5f)
            val middle = leftControl.mix(rightControl, 0.5f)
            val nextDepth = depth + 1
            quadratic(a, leftControl, middle, nextDepth)
            quadratic(middle, rightControl, c, nextDepth)
        }

        private fun line(a: BrushDab, b: BrushDab) {
            val distance = hypot(b.x - a.x, b.y - a.y)
            if (distance < 0.00001f) return
            // Residual is the length travelled since the last dab. With spacing 1, residual 0.4
            // and distance 2.5, dabs land at 0.6 and 1.6, leaving a residual of 0.9.
            var offset = spacing - residual
            while (offset <= distance) {
                output += a.mix(b, offset / distance).copy(distance = travelled + offset)
                offset += spacing
            }
            travelled += distance
            residual = distance - (offset - spacing)
        }

        fun endpoint(point: BrushDab) {
            // A final dab is added only if more than 20% of a spacing has passed since the last
            // one.
            if (residual > spacing * 0.2f) {
                output += point.copy(distance = travelled)
                residual = 0f
            }
        }
    }

    companion object {

        fun forPencil(lineWidth: Float, renderingVersion: Int): BrushStrokeGeometry {

            // Lines thinner than 2 get fine spacing in newer versions. Width 1 gives a spacing of
            // 0.16, while width 5 at version 2 gives 0.6.
            val precision = renderingVersion >= PRECISION_GRAPHITE_VERSION && lineWidth < 2f

            val usesPressureSensitivity = renderingVersion >= GRAPHITE_RENDERING_VERSION

            val spacing = when {

                precision -> (lineWidth * 0.16f).coerceIn(0.04f, 0.25f)

                usesPressureSensitivity -> (lineWidth * 0.12f)
                    .coerceIn(0.25f, 1.75f)

                else -> (lineWidth * 0.15f).coerceIn(0.3f, 2f)

            }

            // Older versions clamp tilt to 1.35 and ignore orientation.
            return BrushStrokeGeometry(
                spacing = spacing,
                usesFullTiltRange = usesPressureSensitivity
            )

        }

    }

}
