/*
 * Paints a drawing snapshot onto an Android canvas: first an optional reference bitmap at a
 * clamped opacity, then each visible, non-empty layer with its PDF page and its strokes. A layer
 * that is partly transparent or holds eraser strokes is drawn into an offscreen layer bounded by
 * the clip, and that layer is composited with the layer's alpha. Strokes whose bounds miss the
 * clip are skipped. The check callback runs once per drawn layer and every 256 strokes.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.roundToInt
import kotlinx.collections.immutable.PersistentList
import org.melvovik.drawcomic.LayerArchive
import org.melvovik.drawcomic.PdfPageLayers

internal class ArtworkPainter(
    drawing: DrawingDocumentSnapshot,
    private val pdfPainter: ((Canvas, PdfLayer, InkBounds) -> Unit)? = null
) {

    val width = drawing.width.toFloat()

    val height = drawing.height.toFloat()

    private val layers: PersistentList<DrawingLayer> = drawing.layers

    private val renderer = CanvasStrokeRenderer()

    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    private val alphaPaint = Paint()



    fun drawReference(canvas: Canvas, bitmap: Bitmap?, opacity: Float) {

        // Opacity is clamped to 0..1 first, so 0.5 becomes paint alpha 128 (0.5 × 255 = 127.5,
        // rounded).
        val alpha = opacity.coerceIn(0f, 1f)

        if (bitmap == null || alpha <= 0f) return

        bitmapPaint.alpha = (alpha * 255).roundToInt()

        canvas.drawBitmap(bitmap, null, referenceAspectFit(bitmap, width, height), bitmapPaint)

    }



    fun drawLayers(

        canvas: Canvas,

        layers: List<DrawingLayer> = this.layers,

        clip: InkBounds = InkBounds(0f, 0f, width, height),

        check: () -> Unit = {}

    ) {

        layers.forEach { layer ->

            if (!layer.visible || layer.opacity <= 0f || !layer.hasContent) return@forEach

            check()

            alphaPaint.alpha = (layer.opacity * 255).roundToInt()

            val stored = layer.strokes as? LayerArchive.StoredStrokes

            // Stored strokes report eraser presence directly; other stroke lists are scanned brush
            // by brush.
            val hasAnyEraser = stored?.hasErasers ?: layer.strokes.any { it.brush.isEraser }

            // A fully opaque layer with no erasers draws straight onto the canvas. Any other layer
            // gets an offscreen layer, so its alpha applies to the layer as a whole rather than to
            // each stroke.
            val saved =

                if (alphaPaint.alpha == 255 && !hasAnyEraser) {

                    null

                } else {

                    canvas.saveLayer(clip.left, clip.top, clip.right, clip.bottom, alphaPaint)

                }

            layer.pdf?.let { page ->

                if (pdfPainter != null) {

                    pdfPainter(canvas, page, clip)

                } else {

                    PdfPageLayers.preview(page)?.let { bitmap ->

                        bitmapPaint.alpha = 255

                        // The preview is drawn opaque and stretched to the full drawing size; any
                        // layer opacity comes from the offscreen layer instead.
                        canvas.drawBitmap(bitmap, null, RectF(0f, 0f, width, height), bitmapPaint)

                    }

                }

            }

            // Stored strokes are only fetched when their cached bounds meet the clip.
            for (index in 0 until layer.strokes.size) {

                // The check runs at stroke indices 0, 256, 512 and so on.
                if ((index and 255) == 0) check()

                // For stored strokes the index-based bounds test runs before the stroke is
                // fetched; other lists test the fetched snapshot's own bounds.
                if (stored != null && !stored.intersects(index, clip)) continue

                val snapshot = layer.strokes[index]

                if (stored == null && !snapshot.bounds.intersects(clip)) continue

                renderer.draw(canvas, RuntimeStroke.fromSnapshot(snapshot), width, height)

            }

            // Restoring to the saved count composites the offscreen layer with alphaPaint.
            if (saved != null) canvas.restoreToCount(saved)

        }

    }

}
