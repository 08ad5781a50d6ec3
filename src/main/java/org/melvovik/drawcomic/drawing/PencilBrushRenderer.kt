/*
 * Stamps pencil strokes onto a Canvas as circular dabs, each filled with a tiled 128×128 noise
 * texture in the stroke colour and masked by a radial tip gradient through DST_IN. The stroke's
 * renderingVersion picks either the round-tip path or the graphite path, whose tip stretches and
 * turns with tilt. Shaders are built once per colour and kept in small LRU maps. For each dab only
 * the shared tipMatrix and paint alpha change, and the tip gradient is moved onto the dab while
 * the texture keeps its own placement. fromIndex lets a caller draw only the newer dabs.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

internal class PencilBrushRenderer {
    /**
     * Unit-radius gradient at the origin, opaque to 0.30 of the radius and fading to clear at the
     * rim; each dab scales and moves it onto itself.
     */
    private val tipMask =
        RadialGradient(
            0f,
            0f,
            1f,
            intArrayOf(
                0xFFFFFFFF.toInt(),
                0xF0FFFFFF.toInt(),
                0x50FFFFFF,
                0x00FFFFFF
            ),
            floatArrayOf(0f, 0.30f, 0.75f, 1f),
            Shader.TileMode.CLAMP
        )
    private val tipMatrix = Matrix()
    // Per-colour shader caches, limited to the twelve most recently used colours.
    private val materials =
        object : LinkedHashMap<Int, Shader>(16, 0.75f, true) {
            // Runs after each insert, so a thirteenth colour drops the least recently used shader.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Shader>?) =
                size > 12
        }
    private val paint =
        Paint(
            Paint.ANTI_ALIAS_FLAG or
                Paint.DITHER_FLAG
        )
    private val graphiteTip =
        RadialGradient(
            0f,
            0f,
            1f,
            intArrayOf(
                0xFFFFFFFF.toInt(),
                0xDCFFFFFF.toInt(),
                0x56FFFFFF,
                0x00FFFFFF
            ),
            floatArrayOf(0f, 0.36f, 0.74f, 1f),
            Shader.TileMode.CLAMP
        )
    private val graphiteMaterials =
        object : LinkedHashMap<Int, Shader>(12, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Shader>?) =
                size > 12
        }

    fun draw(
        canvas: Canvas,
        stroke: RuntimeStroke,
        dabs: List<BrushDab>,
        fromIndex: Int = 0
    ) {
        val geometry = stroke.brushGeometry ?: return
        // Nothing is drawn for a stroke without brush geometry, or when fromIndex is already past
        // the last dab.
        if (fromIndex >= dabs.size) return
        if (stroke.renderingVersion >= GRAPHITE_RENDERING_VERSION) {
            drawGraphite(canvas, stroke, geometry.spacing, dabs, fromIndex)
            return
        }
        paint.shader =
            materials.getOrPut(stroke.colorArgb) {
                paperMaterial(stroke.colorArgb)
            }
        for (index in fromIndex until dabs.size) {
            val dab = dabs[index]
            val pressure = dab.pressure.coerceIn(0.05f, 2.5f)
            val width =
                (
                    stroke.lineWidth * 1.08f
                ).coerceAtLeast(1.2f)
            // Ramps from 0.72 at the stroke start to 1 once distance reaches 1.5× width (at least
            // 3), so the first dabs are smaller: width 4 and distance 3 give 0.5×0.28+0.72 = 0.86.
            val settledScale =
                (
                    dab.distance / (1.5f * width).coerceAtLeast(3f)
                ).coerceIn(0f, 1f) * 0.28f +
                    0.72f
            val size =
                width *
                    (0.58f + 0.42f * sqrt(pressure)) *
                    (1f -
                        0.08f * dab.speed) *
                    (1f + 0.28f * dab.tilt) *
                    settledScale
            val maskRadius = (size * 0.5f).coerceAtLeast(0.4f)
            // Alpha per dab falls as dabs overlap more, so build-up stays similar at any spacing:
            // spacing equal to size gives 1−e^−2.8 ≈ 0.94.
            val alpha = 1f - exp(-2.8f * geometry.spacing / size)
            // Pressure raises opacity and speed lowers it; the cap of 230 keeps a single dab from
            // turning fully opaque.
            dabAlpha =
                (alpha * (0.75f + 0.35f * pressure - 0.05f * dab.speed) * 255f)
                    .toInt()
                    .coerceIn(1, 230)
            // setScale resets the matrix, so each dab starts from a fresh scale before the move to
            // its centre.
            tipMatrix.setScale(maskRadius, maskRadius)
            tipMatrix.postTranslate(dab.x, dab.y)
            tipMask.setLocalMatrix(tipMatrix)
            // The circle radius equals the mask radius, so the drawn area covers the whole tip
            // gradient.
            canvas.drawCircle(dab.x, dab.y, maskRadius, paint)
        }
    }

    private fun drawGraphite(
        canvas: Canvas,
        stroke: RuntimeStroke,
        spacing: Float,
        dabs: List<BrushDab>,
        fromIndex: Int
    ) {
        paint.shader =
            graphiteMaterials.getOrPut(stroke.colorArgb) {
                graphiteMaterial(stroke.colorArgb)
            }
        // The precision version lowers the floors on width and tip size so very thin lines are not
        // widened.
        val improved = stroke.renderingVersion >= PRECISION_GRAPHITE_VERSION
        val minimumWidth = if (improved) 0.1f else 1f
        val width = stroke.lineWidth.coerceAtLeast(minimumWidth)
        for (index in fromIndex until dabs.size) {
            val dab = dabs[index]
            // Pressure is lowered by 0.05, limited to 1.6, normalised and square-rooted: 0.45
            // gives 0.25, then 0.5.
            val pressure =
                ((dab.pressure - 0.05f).coerceIn(0f, 1.6f) / 1.6f)
                    .let { sqrt(it) }
            // Tilt with a sine under 0.18 has no effect; above that, strength rises linearly to 1,
            // and squaring keeps small tilts weak.
            val tiltStrength =
                ((sin(dab.tilt) - 0.18f) / 0.82f)
                    .coerceIn(0f, 1f)
            val tiltWeight = tiltStrength * tiltStrength
            // Rises from 0 at the stroke start to 1 after one width (at least 2), so the first
            // dabs are up to 24% thinner.
            val distanceFactor =
                (dab.distance / width.coerceAtLeast(2f)).coerceIn(0f, 1f)
            val minimumTip = if (improved) 0.045f else 0.48f
            val thickness =
                (width * (0.27f + 0.32f * pressure) * (0.76f + 0.24f * distanceFactor))
                    .coerceAtLeast(minimumTip)
            // Tilting stretches the tip into an ellipse along the pen orientation.
            val length = thickness * (1f + 3.0f * tiltWeight)
            // Twice the geometric mean of the semi-axes is the diameter of a circle with the
            // ellipse's area, so coverage follows the tilted tip's real area.
            val effectiveDiameter = sqrt(length * thickness) * 2f
            val coverage = 1f - exp(-3.1f * spacing / effectiveDiameter)
            val pressureWeight = pressure * pressure
            // The squared pressure weighs heavily while speed and tilt fade the dab; pressure 0.5
            // makes the middle factor 0.25+1.75×0.25 = 0.6875.
            val opacity =
                coverage * (0.25f + 1.75f * pressureWeight) *
                    (1f - 0.12f * dab.speed - 0.30f * tiltWeight)
            dabAlpha = (opacity * 255f).toInt().coerceIn(2, 242)
            val radians = dab.orientation
            tipMatrix.setScale(length, thickness)
            // An untilted tip is a circle, so rotation is skipped; otherwise the long axis is
            // turned by the orientation less 90 degrees before the move to the dab.
            if (tiltWeight > 0f) {
                tipMatrix.postRotate(
                    Math.toDegrees(radians.toDouble()).toFloat() - 90f
                )
            }
            tipMatrix.postTranslate(dab.x, dab.y)
            graphiteTip.setLocalMatrix(tipMatrix)
            // The radius is the long semi-axis, so the whole ellipse fits inside the drawn circle.
            canvas.drawCircle(dab.x, dab.y, length, paint)
        }
    }

    /**
     * Builds the graphite texture from three noise layers: per-pixel fibre, 2×2 pigment cells and
     * sheared five-pixel bands.
     */
    private fun graphiteMaterial(color: Int): Shader {
        val alphaScale = Color.alpha(color) / 255f
        val rgb = color and 0x00FFFFFF
        val pixels = IntArray(128 * 128)
        for (y in 0 until 128) {
            for (x in 0 until 128) {
                val fiber = noise(x, y, 163)
                val pigment = noise(x / 2, y / 2, 223)
                val halftone = noise((x + y / 3) / 5, y, 321)
                val material = 0.48f * fiber + 0.38f * pigment + 0.14f * halftone
                val body = (26f + 227f * material)
                // Pixels where both fibre and pigment are low keep only 18% of their alpha, which
                // leaves pits in the grain.
                val gap = if (fiber < 0.10f && pigment < 0.55f) 0.18f else 1f
                // The weights add up to 1, so body stays between 26 and 253 and fits the alpha
                // byte without clamping; the colour's own alpha scales it.
                val alpha = (body * gap * alphaScale).toInt() shl 24
                pixels[y * 128 + x] = alpha or rgb
            }
        }
        val material =
            BitmapShader(
                Bitmap.createBitmap(
                    pixels,
                    128,
                    128,
                    Bitmap.Config.ARGB_8888
                ),
                Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT
            )
        // DST_IN keeps the texture only where the tip gradient has alpha, which cuts the grain to
        // the tip's shape.
        return ComposeShader(material, graphiteTip, PorterDuff.Mode.DST_IN)
    }

    private fun paperMaterial(color: Int): Shader {
        val pixels = IntArray(128 * 128)
        val alphaScale = Color.alpha(color) / 255f
        for (y in 0 until 128) {
            for (x in 0 until 128) {
                val fiber = noise(x, y, 17)
                val pigment = noise(x / 2, y / 2, 43)
                val paper = noise(x / 5, y / 2, 79)
                // Grain alpha runs from 65 to 250 before the colour's alpha is applied, and pixels
                // with fibre below 0.12 drop to 35% of it.
                val grain = 65f + 185f * (0.50f * fiber + 0.35f * pigment + 0.15f * paper)
                val engagement = if (fiber < 0.12f) 0.35f else 1f
                val alpha = (grain * engagement * alphaScale).toInt().coerceIn(0, 255)
                pixels[y * 128 + x] =
                    Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, 128, 128, Bitmap.Config.ARGB_8888)
        val material =
            BitmapShader(
                bitmap,
                Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT
            )
        return ComposeShader(material, tipMask, PorterDuff.Mode.DST_IN)
    }

    /**
     * Writes straight through to the shared paint, so each dab replaces the previous dab's alpha.
     */
    private var dabAlpha: Int
        get() = paint.alpha
        set(value) {
            paint.alpha = value
        }

    // Integer hash of the cell coordinates, mapped to [0, 1].
    private fun noise(
        x: Int,
        y: Int,
        salt: Int
    ): Float {
        // Int products wrap on overflow and ushr shifts in zeros, so a given cell and salt always
        // return the same value, and each salt yields its own texture.
        var value = x * 374761393 + y * 668265263 + salt * 144269
        value = value xor (value ushr 13)
        value *= 1274126177
        value = value xor (value ushr 16)
        return (value and 0xFFFF) / 65535f
    }
}
