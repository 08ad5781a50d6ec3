/*
 * Draws a stroke's brush dabs onto a Canvas. Gel pen strokes become solid circles joined by quads.
 * Crayon and watercolour dabs are stamped as textured elliptical tips. draw works incrementally:
 * it renders only dabs from fromIndex onward, and preceding supplies the last dab of an earlier
 * call so gel segments stay joined. One Paint, Matrix and Path are reused and mutated on every
 * call. Paper textures are cached per brush and opaque colour, then masked by a shared radial tip
 * gradient whose local matrix is reset for each dab.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ComposeShader
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

import org.melvovik.drawcomic.model.DrawingBrush

class NaturalBrushRenderer {
    private val paint =
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    private val tipTransform = Matrix()
    private val penConnection = Path()
    private val washTip =
        RadialGradient(
            0f,
            0f,
            1f,
            intArrayOf(
                0x89FFFFFF.toInt(),
                0x68FFFFFF,
                0x7DFFFFFF,
                0xB0FFFFFF.toInt(),
                0x58FFFFFF,
                0x00FFFFFF
            ),
            floatArrayOf(0f, 0.57f, 0.74f, 0.86f, 0.94f, 1f),
            Shader.TileMode.CLAMP
        )
    private val waxTip =
        RadialGradient(
            0f,
            0f,
            1f,
            intArrayOf(
                0xFFFFFFFF.toInt(),
                0xF3FFFFFF.toInt(),
                0xBBFFFFFF.toInt(),
                0x60FFFFFF,
                0x00FFFFFF
            ),
            floatArrayOf(0f, 0.55f, 0.81f, 0.95f, 1f),
            Shader.TileMode.CLAMP
        )

    // Small access-ordered cache of paper textures per brush and colour.
    private val paperMaterials =
        object : LinkedHashMap<Pair<DrawingBrush, Int>, Shader>(
            16,
            0.75f,
            true
        ) {
            // Once a 17th entry is added, the least recently used texture is dropped, so at most
            // 16 shaders are kept.
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<Pair<DrawingBrush, Int>, Shader>?
            ): Boolean = size > 16
        }

    fun draw(
        canvas: Canvas,
        stroke: RuntimeStroke,
        dabs: List<BrushDab>,
        fromIndex: Int,
        preceding: BrushDab?
    ) {
        if (fromIndex >= dabs.size) return
        // The stroke's own alpha is discarded. Opacity for textured brushes comes from
        // paint.alpha, computed per dab below.
        val opaqueColor = stroke.colorArgb or 0xFF000000.toInt()
        if (stroke.brush == DrawingBrush.GelPen) {
            paint.shader = null
            paint.color = opaqueColor
            drawGel(
                canvas,
                baseWidth(stroke),
                dabs,
                fromIndex,
                preceding,
                if (stroke.renderingVersion >= FLOW_VERSION) 0.045f else 0.48f
            )
            return
        }
        val wax = stroke.brush == DrawingBrush.Crayon
        val tip = if (wax) waxTip else washTip
        paint.shader = paperMaterials.getOrPut(stroke.brush to opaqueColor) {
            paperMaterial(opaqueColor, wax, tip)
        }
        val width = baseWidth(stroke)
        // Throws if the stroke has no brush geometry. Spacing feeds the coverage formula below.
        val spacing = requireNotNull(stroke.brushGeometry).spacing

        for (index in fromIndex until dabs.size) {
            val dab = dabs[index]
            // pressure() maps raw 0.85 to sqrt(0.8 / 1.6), about 0.71. sideContact() is sin² of
            // tilt: 0 when upright, 1 at a tilt of π/2.
            val pressure = dab.pressure.pressure()
            val side = dab.tilt.sideContact()
            // With width 10 the ramp length is max(3, 6) = 6, so a dab at distance 3 gets 0.77 +
            // 0.5 × 0.23 = 0.885. Full size is reached from distance 6 on.
            val forwardTaper = 0.77f +
                dab.distance.div(max(3f, width * 0.6f))
                    .coerceIn(0f, 1f) * 0.23f
            // Watercolour radius ripples by up to about ±6.5% along the stroke through two sine
            // waves. Crayon stays constant.
            val texture = if (wax) 1f
            else 1f +
                sin(dab.distance / (width * 0.55f)) * 0.045f +
                sin(dab.distance / (width * 0.16f)) * 0.02f
            val longRadius = width * (0.31f + pressure * 0.24f) *
                forwardTaper * texture * (1f - dab.speed * 0.12f)
            // shortRadius is never below longRadius because side ≥ 0. Tilt widens crayon far more
            // (×2.1) than watercolour (×0.62).
            val shortRadius = longRadius * (1f + side *
                if (wax) 2.1f else 0.62f)
            // This is the geometric-mean diameter of the tip ellipse.
            val averageRadius =
                sqrt(longRadius * shortRadius) * 2f
            val pressureResponse = if (wax) {
                0.5f + 1.2f * pressure * pressure
            } else {
                0.4f + 0.52f * pressure * pressure
            }
            val loadResponse = if (wax) {
                1f - dab.speed * 0.14f - side * 0.22f
            } else {
                1f - dab.speed * 0.43f
            }
            val dropped = pressureResponse * loadResponse
            val baseCoverage = if (wax) 3.8f else 2.1f
            // Per-dab opacity shrinks as dabs overlap more. For watercolour with spacing 2 and
            // averageRadius 4, it is 1 − exp(−1.05), about 0.65.
            val coverage =
                1f - exp(-baseCoverage * spacing / averageRadius)
            // The first dab (distance 0) gets a small extra deposit where the tool touches down.
            val contactDeposit =
                if (dab.distance == 0f) {
                    if (wax) 0.14f else 0.06f
                } else {
                    0f
                }
            // Clamped to 1..250, so no dab is fully transparent or fully opaque.
            paint.alpha = ((coverage * dropped + contactDeposit) * 255f)
                .toInt().coerceIn(1, 250)
            // Maps the unit-radius gradient onto an ellipse of shortRadius by longRadius centred
            // on the dab.
            tipTransform.setScale(shortRadius, longRadius)
            // With no tilt the two radii are equal, so rotation would change nothing.
            if (side > 0f) {
                tipTransform.postRotate(
                    Math.toDegrees(dab.orientation.toDouble())
                        .toFloat() - 90f
                )
            }
            tipTransform.postTranslate(dab.x, dab.y)
            tip.setLocalMatrix(tipTransform)
            // The circle's radius is the larger ellipse axis, and the tip mask inside the shader
            // trims it to the ellipse.
            canvas.drawCircle(
                dab.x,
                dab.y,
                shortRadius,
                paint
            )
        }
    }

    /**
     * Uses the stroke's maximum tilt and the same side factors (0.62, 2.1) that widen dabs in
     * draw.
     */
    fun strokeWidth(stroke: RuntimeStroke): Float {
        val base = baseWidth(stroke)
        val side = stroke.maximumTilt.sideContact()
        return when (stroke.brush) {
            DrawingBrush.Watercolor -> base * 1.18f * (1f + side * 0.62f)
            DrawingBrush.Crayon -> base * 1.10f * (1f + side * 2.1f)
            else -> base * 1.25f
        }
    }

    private fun drawGel(
        canvas: Canvas,
        width: Float,
        dabs: List<BrushDab>,
        fromIndex: Int,
        preceding: BrushDab?,
        minimumRadius: Float
    ) {
        // When fromIndex is 0, getOrNull returns null and the dab from the previous call is used
        // instead.
        var previous = dabs.getOrNull(fromIndex - 1) ?: preceding
        var previousRadius =
            previous?.let { gelRadius(it, width, minimumRadius) }
                ?: 0f
        for (index in fromIndex until dabs.size) {
            val dab = dabs[index]
            val radius = gelRadius(dab, width, minimumRadius)
            if (previous != null) {
                val dx = dab.x - previous.x
                val dy = dab.y - previous.y
                val length = kotlin.math.hypot(dx, dy)
                // Nearly coincident dabs are skipped, which avoids dividing by a near-zero length.
                if (length > 0.01f) {
                    // Quad joining the two dabs along the stroke normal.
                    val normalX = -dy / length
                    val normalY = dx / length
                    penConnection.rewind()
                    // Traces a trapezoid whose ends are each dab's diameter, set perpendicular to
                    // the segment.
                    penConnection.moveTo(
                        previous.x + normalX * previousRadius,
                        previous.y + normalY * previousRadius
                    )
                    penConnection.lineTo(
                        dab.x + normalX * radius,
                        dab.y + normalY * radius
                    )
                    penConnection.lineTo(
                        dab.x - normalX * radius,
                        dab.y - normalY * radius
                    )
                    penConnection.lineTo(
                        previous.x - normalX * previousRadius,
                        previous.y - normalY * previousRadius
                    )
                    penConnection.close()
                    canvas.drawPath(penConnection, paint)
                }
            }
            // The circle caps each joint, so consecutive quads meet without gaps.
            canvas.drawCircle(dab.x, dab.y, radius, paint)
            previous = dab
            previousRadius = radius
        }
    }

    private fun gelRadius(
        dab: BrushDab,
        width: Float,
        minimumRadius: Float
    ): Float {
        // Grows from 0.84 to 1 over the first 1.5 × width of stroke distance.
        val taper = 0.84f + (dab.distance / (width * 1.5f))
            .coerceIn(0f, 1f) * 0.16f
        return max(
            minimumRadius,
            width * 0.5f * (0.70f + dab.pressure.pressure() * 0.55f) *
                (1f - dab.speed * 0.18f) * taper
        )
    }

    private fun baseWidth(stroke: RuntimeStroke): Float {
        // From FLOW_VERSION on, widths floor at 0.1. Earlier versions keep larger minimums: a
        // watercolour lineWidth of 1 gives max(5, 3.25) = 5 in old versions but 3.25 in new ones.
        val flowVersion = stroke.renderingVersion >= FLOW_VERSION
        return when (stroke.brush) {
            DrawingBrush.Watercolor -> max(
                if (flowVersion) 0.1f else 5f,
                stroke.lineWidth * 3.25f
            )
            DrawingBrush.Crayon -> max(
                if (flowVersion) 0.1f else 4f,
                stroke.lineWidth * 2.7f
            )
            else -> max(
                if (flowVersion) 0.1f else 1.5f,
                stroke.lineWidth * 0.95f
            )
        }
    }

    private fun Float.pressure(): Float =
        sqrt((this - 0.05f).coerceIn(0f, 1.6f) / 1.6f)

    private fun Float.sideContact(): Float {
        val value = sin(this)
        return value * value
    }

    // Builds a tiling 128x128 grain texture in the stroke colour, masked by the tip.
    private fun paperMaterial(
        color: Int,
        wax: Boolean,
        tip: Shader
    ): Shader {
        // Only the colour channels are kept. Each pixel's alpha is taken from the grain.
        val rgb = color and 0x00FFFFFF
        val width = 128
        val pixels = IntArray(width * width)
        for (y in 0 until width) {
            for (x in 0 until width) {
                // Three layers: coarse blocks every 3 pixels, per-pixel fibre, and a drag layer
                // sheared by y. Their weights sum to 1, so grain stays within 0..1.
                val coarse = noise(x / 3, y / 3, 73) * 0.39f
                val fibre = noise(x, y, 29) * 0.46f
                val drag =
                    noise((x + y / 4) / 5, y, 137) * 0.15f
                val grain = coarse + fibre + drag
                // Crayon grain below 0.38 yields strength 0.05–0.29 and higher grain yields
                // 0.53–0.99, leaving skips in the wax. Watercolour stays between 0.62 and 0.95.
                val strength = if (wax) {
                    if (grain < 0.38f) 0.05f + grain * 0.64f
                    else 0.53f + grain * 0.46f
                } else {
                    0.62f + grain * 0.33f
                }
                val alpha =
                    (strength * 255f).toInt().shl(24)
                pixels[y * width + x] = alpha or rgb
            }
        }
        val bitmap = Bitmap.createBitmap(
            pixels,
            width,
            width,
            Bitmap.Config.ARGB_8888
        )
        // With no local matrix, the repeating texture is aligned to canvas coordinates, not to the
        // stroke.
        val texture = BitmapShader(
            bitmap,
            Shader.TileMode.REPEAT,
            Shader.TileMode.REPEAT
        )
        // DST_IN keeps the texture only where the tip gradient has alpha, scaling it by that
        // alpha.
        return ComposeShader(texture, tip, PorterDuff.Mode.DST_IN)
    }

    // Integer hash noise in the range 0..1.
    private fun noise(x: Int, y: Int, seed: Int): Float {
        // Products wrap on 32-bit Int overflow. The low 16 bits divided by 65535 give a value from
        // 0 to 1 inclusive.
        var value = x * 374761393 + y * 668265263 + seed * 144269
        value = value xor (value ushr 13)
        value *= 1274126177
        value = value xor (value ushr 16)
        return (value and 0xFFFF) / 65535f
    }

    private companion object {
        const val FLOW_VERSION = 2
    }
}
