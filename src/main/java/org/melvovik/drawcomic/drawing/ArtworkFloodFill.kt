/*
 * Works out which part of a drawing snapshot a bucket fill covers, starting from one point. It
 * picks the visible layers named by the fill options, optionally adding a reference bitmap, and
 * renders them lazily into cached 256-pixel tiles. Each pixel's composited colour is compared with
 * the colour at the seed point within a tolerance. A scanline walk then grows horizontal runs,
 * optionally refusing pixels that sit in narrow gaps between boundaries. The runs are merged into
 * rectangles. The scratch tile and the raster painter are released when the fill ends, and
 * cancellation is checked while rendering and filling.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.LruCache
import java.util.BitSet
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.ensureActive

internal object ArtworkFloodFill {
    private const val Tile = 256

    suspend fun fill(
        drawing: DrawingDocumentSnapshot,
        point: StrokePoint,
        options: FillOptions,
        reference: Bitmap?,
        opacity: Float
    ): FilledArea? {
        val width = drawing.width
        val height = drawing.height
        if (point.x < 0f || point.y < 0f || point.x >= width || point.y >= height) return null
        // Canvases over 64 Mi pixels are refused, which keeps width * height for the BitSet and
        // the packed indices well inside Int range.
        if (width.toLong() * height > 64L * 1024L * 1024L) return null
        // Captured here so the non-suspending local functions can still check for cancellation.
        val context = coroutineContext
        val layers = drawing.layers.filter { layer ->
            layer.visible && layer.hasContent && layer.opacity > 0f &&
                when (options.source) {
                    FillOptions.Visible -> true
                    FillOptions.Active -> layer.id == drawing.activeLayerId
                    else -> layer.id == options.source
                }
        }
        val referenceBitmap = if (options.reference) reference else null
        // With nothing to sample, the whole canvas becomes one rectangle.
        if (layers.isEmpty() && referenceBitmap == null) return FilledArea(intArrayOf(0, 0, width, height))
        val rasters = PdfRasterPainter(width, height, drawing)
        val painter = ArtworkPainter(drawing, rasters::draw)
        // Holds at most 24 rendered tiles, and an evicted tile is simply rendered again when it is
        // next needed.
        val tiles = LruCache<Int, IntArray>(24)
        // This single scratch bitmap is reused for every tile render, and its pixels are copied
        // out into each cached array.
        val tile = Bitmap.createBitmap(Tile, Tile, Bitmap.Config.ARGB_8888)
        try {
            // Renders the artwork lazily in cached tiles and returns the composited colour at (x, y).
            fun colorAt(x: Int, y: Int): Int {
                val tileX = x / Tile
                val tileY = y / Tile
                // Tiles are numbered row by row. On a 1000-pixel-wide canvas there are (1000 +
                // 255) / 256 = 4 tile columns, so pixel (300, 600) falls in tile (1, 2) with key 2
                // * 4 + 1 = 9.
                val key = tileY * ((width + Tile - 1) / Tile) + tileX
                val pixels = tiles.get(key) ?: IntArray(Tile * Tile).also { created ->
                    context.ensureActive()
                    tile.eraseColor(Color.TRANSPARENT)
                    val left = tileX * Tile
                    val top = tileY * Tile
                    // Shifting by the tile origin lets the painters draw in whole-canvas
                    // coordinates.
                    val canvas = Canvas(tile).apply { translate(-left.toFloat(), -top.toFloat()) }
                    // The reference is drawn first so the layers composite over it.
                    painter.drawReference(canvas, referenceBitmap, opacity)
                    painter.drawLayers(
                        canvas = canvas,
                        layers = layers,
                        clip = InkBounds(
                            left.toFloat(),
                            top.toFloat(),
                            (left + Tile).toFloat(),
                            (top + Tile).toFloat()
                        ),
                        context::ensureActive
                    )
                    tile.getPixels(created, 0, Tile, 0, 0, Tile, Tile)
                    tiles.put(key, created)
                }
                return pixels[(y % Tile) * Tile + x % Tile]
            }

            val target = colorAt(point.x.toInt(), point.y.toInt())
            // Maps a percentage to the 0..255 scale, rounding to nearest: 50 gives (12750 + 50) /
            // 100 = 128.
            val tolerance = (options.tolerance.coerceIn(0, 100) * 255 + 50) / 100
            val gap = options.gap.coerceIn(0, 4)

            fun matches(x: Int, y: Int): Boolean =
                colorDifference(target, colorAt(x, y)) <= tolerance

            // True when (x, y) sits in a gap of at most `gap` pixels between two boundaries along (dx, dy).
            fun bridgesGap(x: Int, y: Int, dx: Int, dy: Int): Boolean {
                // Looks backward up to gap pixels. At the first non-matching pixel, found at
                // distance offset, it looks forward up to gap + 1 - offset pixels for a second
                // non-matching pixel, so both boundaries lie within gap + 1 steps in total.
                // Reaching the canvas edge counts as no gap, and with gap 0 the loop never runs.
                for (offset in 1..gap) {
                    val connectorX = x - dx * offset
                    val connectorY = y - dy * offset
                    if (connectorX !in 0 until width || connectorY !in 0 until height) return false
                    if (!matches(connectorX, connectorY)) {
                        for (otherOffset in 1..(gap + 1 - offset)) {
                            val otherX = x + dx * otherOffset
                            val otherY = y + dy * otherOffset
                            if (otherX !in 0 until width || otherY !in 0 until height) return false
                            if (!matches(otherX, otherY)) return true
                        }
                        return false
                    }
                }
                return false
            }

            // Checks the horizontal, vertical and both diagonal directions, so a pixel squeezed
            // between boundaries along any of them is left unfilled.
            fun canFill(x: Int, y: Int): Boolean =
                matches(x, y) && (gap == 0 || !(
                    bridgesGap(x, y, 1, 0) ||
                        bridgesGap(x, y, 0, 1) ||
                        bridgesGap(x, y, 1, 1) ||
                        bridgesGap(x, y, 1, -1)
                    ))
            // A seed that cannot itself be filled yields no area.
            if (!canFill(point.x.toInt(), point.y.toInt())) return null
            val rows = arrayOfNulls<MutableList<IntRange>>(height)
            val visited = BitSet(width * height)
            // Pixels are packed as y * width + x, both on the stack and in the BitSet.
            val stack = ArrayDeque<Int>().apply { add(point.y.toInt() * width + point.x.toInt()) }
            // Scanline fill: extend each seed to a horizontal run, then seed the rows above and below.
            while (stack.isNotEmpty()) {
                context.ensureActive()
                val index = stack.removeLast()
                // A seed may be pushed more than once before it is reached, so seeds that are
                // already covered are skipped.
                if (visited[index]) continue
                val y = index / width
                val offset = y * width
                var left = index - offset
                var right = left
                // Stops at visited pixels as well as non-fillable ones, so no run overlaps an
                // earlier run.
                while (left > 0 && !visited[offset + left - 1] && canFill(left - 1, y)) left--
                while (right + 1 < width && !visited[offset + right + 1] && canFill(right + 1, y)) right++
                visited.set(offset + left, offset + right + 1)
                val row = rows[y] ?: mutableListOf<IntRange>().also { rows[y] = it }
                row.add(left..right)
                // Visits only the rows directly above and below (y - 1 and y + 1).
                for (segmentY in y - 1..y + 1 step 2) {
                    if (segmentY !in 0 until height) continue
                    var inside = false
                    for (x in left..right) {
                        val nextInside = !visited[segmentY * width + x] && canFill(x, segmentY)
                        // Pushes just one seed at the start of each fillable stretch, not one per
                        // pixel.
                        if (nextInside && !inside) stack += segmentY * width + x
                        inside = nextInside
                    }
                }
            }
            return FilledArea(rectangles(rows))
        } finally {
            tile.recycle()
            rasters.close()
        }
    }

    // Merges identical runs on consecutive rows into rectangles, flattened as left, top, right, bottom.
    private fun rectangles(rows: Array<MutableList<IntRange>?>): IntArray {
        val result = mutableListOf<Int>()
        var active = emptyMap<IntRange, Int>()
        rows.forEachIndexed { y, ranges ->
            val next = (ranges ?: emptyList()).associateWith { active[it] ?: y }
            active.forEach { (range, startY) ->
                if (range !in next) result.addRectangle(range, startY, y)
            }
            active = next
        }
        // Runs still open after the last row close at the canvas height.
        active.forEach { (range, startY) -> result.addRectangle(range, startY, rows.size) }
        return result.toIntArray()
    }

    private fun MutableList<Int>.addRectangle(range: IntRange, startY: Int, endY: Int) {
        add(range.first)
        add(startY)
        // Stored as right + 1, so the right and bottom edges are both exclusive.
        add(range.last + 1)
        add(endY)
    }

    /**
     * Compares alpha and the alpha-weighted channels, and returns the largest difference on a
     * 0..255 scale. Two fully transparent colours therefore differ by 0 whatever their RGB values.
     */
    private fun colorDifference(first: Int, second: Int): Int {
        if (first == second) return 0
        val firstAlpha = first ushr 24
        val secondAlpha = second ushr 24
        return maxOf(
            abs(firstAlpha - secondAlpha),
            abs(Color.red(first) * firstAlpha - Color.red(second) * secondAlpha) / 255,
            abs(Color.green(first) * firstAlpha - Color.green(second) * secondAlpha) / 255,
            abs(Color.blue(first) * firstAlpha - Color.blue(second) * secondAlpha) / 255
        )
    }
}
