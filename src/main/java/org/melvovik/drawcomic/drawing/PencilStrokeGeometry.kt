/*
 * Turns a stream of stylus points into pencil dabs spaced evenly along a smoothed curve. Each
 * accepted point is filtered for pressure, speed and tilt. A quadratic segment is then drawn from
 * the previous curve end, with the prior knot as control, to the point halfway toward the new
 * knot. The private sampler flattens each curve into lines and places a dab every spacing units,
 * carrying leftover distance between segments. Call add in order, then finish once; previewTail
 * draws the pending tail on a fork and changes no state.
 */
package org.melvovik.drawcomic.drawing

import kotlin.math.exp
import kotlin.math.hypot

class PencilStrokeGeometry(lineWidth: Float) {
    /**
     * A width of 4 gives 0.6; a width of 1 gives 0.15, which is raised to 0.3; a width of 20 gives
     * 3, which is capped at 2.
     */
    val spacing = (lineWidth * 0.15f).coerceIn(0.3f, 2f)
    private val sampler = Sampler(spacing)
    private var lastInput: StrokePoint? = null
    private var lastKnot: PencilDab? = null
    private var curveStart: PencilDab? = null
    var isFinished = false
        private set

    val dabs: List<PencilDab> get() = sampler.output

    fun add(point: StrokePoint) {
        if (isFinished || !point.x.isFinite() || !point.y.isFinite()) return
        val previous = lastInput
        val pressure = point.pressure.finite(1f).coerceIn(0.05f, 2.5f)
        val tilt = point.tilt.finite(0f).coerceIn(0f, 1.35f)
        if (previous == null) {
            PencilDab(point.x, point.y, pressure, 0f, tilt).also {
                sampler.output.add(it)
                curveStart = it
                lastKnot = it
                lastInput = point
            }
            return
        }
        val distance = hypot(point.x - previous.x, point.y - previous.y)
        // Near-duplicate points are dropped without updating lastInput, so the next point is
        // measured from the last accepted one.
        if (distance < 0.001f) return

        val elapsedMs = (point.eventTimeMillis - previous.eventTimeMillis).coerceAtLeast(1L)
        // For example, 3.8 units in 2 ms gives 1.9 per ms, so the speed is 1.
        val speed = (distance / elapsedMs / 1.9f).coerceIn(0f, 1f)
        val knot = lastKnot!!

        // Blend toward the new values; longer segments follow the input more closely.
        val smoothing = 1f - exp(-distance / 3f)
        // At distance 3, pressure and tilt move about 63% toward the new values, while speed moves
        // about 26%.
        val filtered = PencilDab(
            point.x,
            point.y,
            knot.pressure + (pressure - knot.pressure) * smoothing,
            knot.speed + (speed - knot.speed) * (1f - exp(-distance / 10f)),
            knot.tilt + (tilt - knot.tilt) * smoothing
        )
        val nextKnot = knot.mix(filtered, 0.5f)
        // Ending each segment at a midpoint keeps the joins between segments smooth.
        sampler.quadratic(curveStart!!, knot, nextKnot)
        curveStart = nextKnot
        lastKnot = filtered
        lastInput = point
    }

    /** Non-committing preview of the unfinished tail. */
    fun previewTail(): List<PencilDab> {
        if (isFinished || lastKnot == null) return emptyList()
        // A fork starts with an empty output list, so the preview holds only the tail dabs.
        return sampler.fork().also {
            it.quadratic(curveStart!!, lastKnot!!, lastKnot!!)
            it.endpoint(lastKnot!!)
        }.output
    }

    fun finish() {
        if (isFinished) return
        lastKnot?.let {
            sampler.quadratic(curveStart!!, it, it)
            sampler.endpoint(it)
        }
        isFinished = true
    }

    private fun Float.finite(fallback: Float) = if (isFinite()) this else fallback

    private class Sampler(private val spacing: Float) {
        val output = mutableListOf<PencilDab>()
        private var travelled = 0f
        private var residual = 0f

        fun fork() = Sampler(spacing).also {
            it.travelled = travelled
            it.residual = residual
        }

        fun quadratic(start: PencilDab, control: PencilDab, end: PencilDab, depth: Int = 0) {
            // This is the curve's largest deviation from its chord; subdivision stops below 0.06
            // or at depth 12.
            val flatness = hypot(start.x - 2f * control.x + end.x, start.y - 2f * control.y + end.y) * 0.25f
            if (flatness <= 0.06f || depth >= 12) {
                line(start, end)
                return
            }
            val firstControl = start.mix(control, 0.5f)
            val secondControl = control.mix(end, 0.5f)
            val middle = firstControl.mix(secondControl, 0.5f)
            quadratic(start, firstControl, middle, depth + 1)
            quadratic(middle, secondControl, end, depth + 1)
        }

        private fun line(start: PencilDab, end: PencilDab) {
            val length = hypot(end.x - start.x, end.y - start.y)
            if (length < 0.00001f) return
            // With spacing 0.6 and residual 0.4, the first dab falls 0.2 into this line.
            var travel = spacing - residual
            while (travel <= length) {
                output += start.mix(end, travel / length).copy(distance = travelled + travel)
                travel += spacing
            }
            // With length 1, spacing 0.6 and residual 0, one dab lands at 0.6, and 0.4 carries
            // over.
            residual = length - (travel - spacing)
            travelled += length
        }

        fun endpoint(point: PencilDab) {
            // A closing dab is added only if more than a fifth of the spacing has passed since the
            // last dab.
            if (residual > spacing * 0.2f) {
                output += point.copy(distance = travelled)
                residual = 0f
            }
        }
    }
}
