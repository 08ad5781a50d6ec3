/*
 * Holds one stroke while it is drawn or after it is committed, and turns its input samples into a
 * smoothed Path, optional brush geometry, a fill path and a StrokeSnapshot. Live input goes
 * through addPoint, which filters samples and grows the path and geometry as it goes, and finish
 * then ends them. seal stores the snapshot. fromSnapshot builds a stroke that already holds one
 * and has no samples, so its path, maximumTilt and geometry are rebuilt lazily from the stored
 * points.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Path

import kotlin.math.max
import kotlin.math.sqrt

import org.melvovik.drawcomic.model.DrawingBrush

class RuntimeStroke(
    val brush: DrawingBrush,
    val lineWidth: Float,
    val colorArgb: Int,
    val renderingVersion: Int = if (brush == DrawingBrush.Pencil) 1 else 0,
    val fill: FilledArea? = null,
) {

    /**
     * Accepted live samples. The list stays empty for a stroke from fromSnapshot, and that is how
     * path and maximumTilt choose the stored data.
     */
    private val samples = ArrayList<StrokePoint>()
    private var committedSnapshot: StrokeSnapshot? = null

    /** Input samples, taken from the committed snapshot once there is one. */
    val points: List<StrokePoint>
        get() = committedSnapshot?.points ?: samples
    private val livePath by lazy { Path() }
    /**
     * Rebuilt in the same shape addPoint draws. For points (0,0), (4,0), (8,4) it moves to (0,0),
     * quads to (2,0), quads via (4,0) to (6,2), then draws a line to (8,4).
     */
    private val storedPath by lazy {
        Path().apply {
            val first = points.firstOrNull() ?: return@apply
            moveTo(first.x, first.y)
            for (index in 1 until points.size) {
                val previous = points[index - 1]
                val current = points[index]
                quadTo(previous.x, previous.y, (previous.x + current.x) / 2f, (previous.y + current.y) / 2f)
            }
            val last = points.lastOrNull() ?: return@apply
            lineTo(last.x, last.y)
        }
    }
    val path: Path
        get() = if (samples.isEmpty() && committedSnapshot != null) storedPath else livePath
    /**
     * This is lazy, so usesNaturalBrush, declared further down, is already set when it is read
     * here. The argument is lineWidth scaled and clamped: a Watercolor of width 10 gives 3.8,
     * which is clamped to 3.5.
     */
    val brushGeometry by lazy {
        val geometry = if (brush == DrawingBrush.Pencil && renderingVersion >= NATURAL_BRUSH_RENDERING_VERSION) {
            BrushStrokeGeometry.forPencil(lineWidth, renderingVersion)
        } else if (!usesNaturalBrush) null
        else if (brush == DrawingBrush.Watercolor) {
            val minimum = if (renderingVersion >= PRECISION_NATURAL_VERSION) 0.07f else 0.6f
            BrushStrokeGeometry((lineWidth * 0.38f).coerceIn(minimum, 3.5f))
        }
        else if (brush == DrawingBrush.Crayon) {
            val minimum = if (renderingVersion >= PRECISION_NATURAL_VERSION) 0.065f else 0.35f
            BrushStrokeGeometry((lineWidth * 0.22f).coerceIn(minimum, 2.6f))
        }
        else BrushStrokeGeometry((lineWidth * 0.14f).coerceIn(0.18f, 1.2f))
        // A committed stroke replays its stored points into the fresh geometry.
        committedSnapshot?.let { snapshot -> geometry?.let { stored ->
            snapshot.points.forEach(stored::add); stored.finish()
        } }
        geometry
    }
    /** Eraser masks of the committed snapshot, as eraser strokes. */
    val eraserMasks by lazy {
        // The list is empty without a committed snapshot. Otherwise each stored mask becomes a
        // finished eraser stroke with color 0.
        committedSnapshot?.eraserMasks.orEmpty().map { mask ->
            fromSnapshot(StrokeSnapshot(
                DrawingBrush.Eraser,
                mask.lineWidth,
                0,
                mask.points,
                mask.renderingVersion,
            ))
        }
    }
    /**
     * The last kept sample, used as the base for the spacing test and as the control point of the
     * next quad.
     */
    private var lastX = 0f
    private var lastY = 0f
    private val storedMaximumTilt by lazy {
        points.maxOfOrNull { it.tilt } ?: 0f
    }
    private var liveMaximumTilt = 0f
    val maximumTilt: Float
        get() = if (samples.isEmpty() && committedSnapshot != null) storedMaximumTilt else liveMaximumTilt

    /**
     * While the stroke is uncommitted, each read builds a fresh snapshot and copies the points.
     */
    val hitBounds: InkBounds
        get() = toSnapshot().bounds

    val fillPath by lazy {
        val area = fill ?: return@lazy null
        Path().apply {
            // rectangles is read as flat groups of left, top, right and bottom, each shifted by
            // the fill offset.
            for (index in 0 until area.rectangles.size step 4) {
                addRect(
                    area.rectangles[index] + area.offsetX,
                    area.rectangles[index + 1] + area.offsetY,
                    area.rectangles[index + 2] + area.offsetX,
                    area.rectangles[index + 3] + area.offsetY,
                    Path.Direction.CW,
                )
            }
        }
    }

    fun addPoint(point: StrokePoint) {
        if (!point.x.isFinite() || !point.y.isFinite()) return
        // The first sample is kept without a spacing test and starts the path. Its tilt sets the
        // live maximum rather than raising it.
        if (points.isEmpty()) {
            samples += point
            brushGeometry?.add(point)
            if (point.tilt.isFinite()) liveMaximumTilt = point.tilt.coerceIn(0f, 1.5707964f)
            lastX = point.x
            lastY = point.y
            path.moveTo(point.x, point.y)
            return
        }

        val dx = point.x - lastX
        val dy = point.y - lastY
        // Samples too close to the last kept one are dropped. With no brush geometry, a Pencil of
        // width 10 needs max(0.55, 1.2) = 1.2, so a point 1 unit away is skipped.
        if (sqrt(dx * dx + dy * dy) < minimumPointSpacing()) return

        samples += point
        brushGeometry?.add(point)
        if (point.tilt.isFinite()) {
            liveMaximumTilt = maxOf(liveMaximumTilt, point.tilt.coerceIn(0f, 1.5707964f))
        }
        val midX = (lastX + point.x) / 2f
        val midY = (lastY + point.y) / 2f
        // The curve stops at the midpoint, so the newest point is reached later by the next quad
        // or by finish.
        path.quadTo(lastX, lastY, midX, midY)
        lastX = point.x
        lastY = point.y
    }

    var finished = false
        private set

    fun finish() {
        if (finished) return
        finished = true
        brushGeometry?.finish()
        // Draws the final line that the midpoint quads stop short of.
        if (points.size > 1) {
            path.lineTo(lastX, lastY)
        }
    }

    fun toSnapshot(): StrokeSnapshot = committedSnapshot ?: makeSnapshot()

    /**
     * After sealing, points and toSnapshot read the stored snapshot instead of the live samples.
     */
    fun seal(): StrokeSnapshot = toSnapshot().also { committedSnapshot = it }

    private fun makeSnapshot(): StrokeSnapshot =
    StrokeSnapshot(
        brush = brush,
        lineWidth = lineWidth,
        colorArgb = colorArgb,
        points = points.toList(),
        renderingVersion = renderingVersion,
        eraserMasks = eraserMasks.map { stroke ->
            StrokeMask(stroke.lineWidth, stroke.points.toList(), stroke.renderingVersion)
        },
        fill = fill,
    )

    /**
     * Brush geometry gets a small fixed spacing. Otherwise wider lines keep sparser samples, with
     * a minimum set per brush.
     */
    private fun minimumPointSpacing(): Float = if (brushGeometry != null) 0.05f else when (brush) {
        DrawingBrush.Pencil -> max(0.55f, lineWidth * 0.12f)
        DrawingBrush.Watercolor -> max(0.85f, lineWidth * 0.16f)
        DrawingBrush.Crayon -> max(1.05f, lineWidth * 0.18f)
        else -> 0.5f
    }

    val usesNaturalBrush: Boolean =
        renderingVersion >= NATURAL_BRUSH_RENDERING_VERSION && brush != DrawingBrush.Pencil && !brush.isEraser

    companion object {
        fun fromSnapshot(snapshot: StrokeSnapshot): RuntimeStroke {
            val stroke = RuntimeStroke(
                brush = snapshot.brush,
                lineWidth = snapshot.lineWidth,
                colorArgb = snapshot.colorArgb,
                renderingVersion = snapshot.renderingVersion,
                fill = snapshot.fill,
            )
            // Setting the snapshot before any lazy read makes path, tilt and geometry come from
            // the stored points.
            stroke.committedSnapshot = snapshot
            stroke.finished = true
            return stroke
        }
    }
}
