/*
 * Draws page 0 of a PDF layer onto a Canvas, but only inside a clip given in drawing coordinates.
 * draw takes an open page from a small access-ordered cache keyed by layer, or opens one. It
 * renders only the clipped area at the painter's output size into a temporary bitmap, then draws
 * that bitmap back in drawing units.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import java.io.Closeable
import kotlin.math.roundToInt
import org.melvovik.drawcomic.PdfPageLayers

internal class PdfRasterPainter(
    val width: Int,
    val height: Int,
    val drawing: DrawingDocumentSnapshot
) : Closeable {
    // Access-ordered cache that keeps at most three open pages and closes evicted ones.
    private val pages =
        object : LinkedHashMap<PdfLayer, OpenPage>(4, 0.75f, true) {
            // Runs after each insert, so with access order the fourth distinct layer evicts the
            // least recently drawn one; the lookup in draw refreshes an entry's place.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<PdfLayer, OpenPage>?): Boolean {
                if (size <= 3) return false
                eldest?.value?.close()
                return true
            }
        }
    private val paint =
        Paint(
            Paint.ANTI_ALIAS_FLAG or
                Paint.FILTER_BITMAP_FLAG
        )

    fun draw(
        canvas: Canvas,
        pdf: PdfLayer,
        clip: InkBounds
    ) {
        val open =
            pages[pdf] ?: run {
                val renderer = PdfPageLayers.open(pdf.bytes)
                val opened =
                    try {
                        OpenPage(renderer, renderer.openPage(0))
                    } catch (t: Throwable) {
                        renderer.close()
                        throw t
                    }
                pages[pdf] = opened
                opened
            }
        val page = open.page

        val scaleX = width.toFloat() / drawing.width
        val scaleY = height.toFloat() / drawing.height
        // Clip edges become output pixels and are rounded: drawing width 1000 and width 2000 give
        // scaleX 2, so clip.left 10.3 becomes pixel 21.
        val left = (clip.left * scaleX).roundToInt()
        val top = (clip.top * scaleY).roundToInt()
        val right = (clip.right * scaleX).roundToInt()
        val bottom = (clip.bottom * scaleY).roundToInt()
        val bitmap =
            Bitmap.createBitmap(
                (right - left).coerceAtLeast(1),
                (bottom - top).coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
            )
        try {
            val matrix = Matrix().apply {
                setScale(
                    width.toFloat() / page.width,
                    height.toFloat() / page.height
                )
                // The page is scaled to the full output size, then shifted so the clip's top-left
                // pixel lands on the bitmap origin and the rest falls outside the bitmap.
                postTranslate(-left.toFloat(), -top.toFloat())
            }
            page.render(
                bitmap,
                null,
                matrix,
                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
            )
            // Dividing the rounded pixel edges by the scales returns to drawing units, so pixel 21
            // maps back to 10.5.
            canvas.drawBitmap(
                bitmap,
                null,
                RectF(
                    left.toFloat() / scaleX,
                    top.toFloat() / scaleY,
                    right.toFloat() / scaleX,
                    bottom.toFloat() / scaleY
                ),
                paint
            )
        } finally {
            bitmap.recycle()
        }
    }

    override fun close() {
        pages.values.forEach { it.close() }
    }

    private class OpenPage(
        val renderer: PdfRenderer,
        val page: PdfRenderer.Page
    ) : Closeable {
        override fun close() {
            page.close()
            renderer.close()
        }
    }
}
