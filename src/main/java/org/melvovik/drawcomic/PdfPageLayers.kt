/*
 * Renders single-page PDF layers to bitmaps and splits a PDF's first page into an image layer and
 * a vector path layer. initialize must run first, because open and diskMemory both require the
 * cache directory it sets. Byte arrays are opened through a temporary file and drawn by the render
 * extension at a chosen longest edge, and previews are kept in a byte-sized LRU cache keyed by
 * cacheKey. splitLayers sorts content tokens into two lists, writes each list back as the page
 * contents, and keeps the split only when matches finds that the recombined layers reproduce the
 * original render.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.LruCache

import androidx.compose.ui.unit.IntSize

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.contentstream.operator.Operator
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser
import com.tom_roush.pdfbox.pdfwriter.ContentStreamWriter
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDStream
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject

import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

import org.melvovik.drawcomic.drawing.PaperSize
import org.melvovik.drawcomic.drawing.PdfLayer
import org.melvovik.drawcomic.drawing.PdfLayerRole

internal object PdfPageLayers {
    private const val MaximumPdfLength = 64 * 1024 * 1024
    private const val MaximumCanvasEdge = 16384
    /**
     * Caps total pixels at 67,108,864, independently of the per-edge cap.
     */
    private const val MaximumCanvasPixels = 16384 * 4096
    /**
     * Per-channel tolerance on the 0 to 255 scale, used when comparing renders.
     */
    private const val MaximumMatchDifference = 3
    private val PathPaint = setOf("S", "s", "f", "F", "f*", "B", "B*", "b", "b*")

    @Volatile
    private var cacheDirectory: File? = null
    /**
     * Capacity is 12 MiB in bytes, since sizeOf reports allocationByteCount; a 1200×1200 ARGB_8888
     * preview takes 5,760,000 bytes, so only two fit.
     */
    private val cache =
        object : LruCache<String, Bitmap>(12 * 1024 * 1024) {
            override fun sizeOf(
                key: String,
                value: Bitmap,
            ) = value.allocationByteCount
        }

    @Synchronized
    fun initialize(context: Context) {
        // Later calls keep the first directory, and synchronization keeps PDFBox initialization
        // from running twice.
        if (cacheDirectory != null) return
        PDFBoxResourceLoader.init(context.applicationContext)
        cacheDirectory = context.cacheDir
    }

    /**
     * Keeps PDFBox buffers in temp files under the cache directory; throws
     * IllegalArgumentException before initialize has run.
     */
    fun diskMemory(): MemoryUsageSetting =
        MemoryUsageSetting
            .setupTempFileOnly()
            .setTempDir(requireNotNull(cacheDirectory))

    /**
     * A failed render returns null and is not cached, so the next call retries.
     */
    fun preview(layer: PdfLayer): Bitmap? {
        cache.get(layer.cacheKey)?.let { return it }
        val bitmap =
            runCatching {
                open(layer.bytes).use { renderer ->
                    renderer.openPage(0).use { page -> page.render(1200, Color.TRANSPARENT) }
                }
            }.getOrNull() ?: return null
        cache.put(layer.cacheKey, bitmap)
        return bitmap
    }

    fun clearPreviews() {
        cache.evictAll()
    }

    fun open(bytes: ByteArray): PdfRenderer {
        val cacheDirectory = requireNotNull(cacheDirectory)
        // The file is deleted in finally once the renderer has opened it; the open descriptor
        // still lets the renderer read the data.
        val cachedPdf = File.createTempFile("pdf-layer-", ".pdf", cacheDirectory)
        return try {
            cachedPdf.writeBytes(bytes)
            open(cachedPdf)
        } finally {
            cachedPdf.delete()
        }
    }

    fun open(file: File): PdfRenderer {
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        return try {
            PdfRenderer(descriptor)
        } catch (error: Throwable) {
            descriptor.close()
            throw error
        }
    }

    fun PdfRenderer.Page.render(
        edge: Int,
        background: Int,
        paper: PaperSize? = null,
    ): Bitmap {
        // A given paper size overrides the page's own size, and page dimensions are raised to at
        // least 1 so the scale never divides by zero.
        val width = paper?.width ?: this.width.coerceAtLeast(1).toFloat()
        val height = paper?.height ?: this.height.coerceAtLeast(1).toFloat()
        // Example: a 612×792 page at edge 1200 gives scale 1.515 and a 927×1200 bitmap.
        val scale = edge.toFloat() / max(width, height)
        val bitmap =
            Bitmap.createBitmap(
                (width * scale).roundToInt().coerceAtLeast(1),
                (height * scale).roundToInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888,
            )
        return try {
            // Unpainted areas keep the background colour, so Color.TRANSPARENT leaves them clear.
            bitmap.eraseColor(background)
            render(
                bitmap,
                null,
                Matrix().apply { setScale(scale, scale) },
                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
            )
            bitmap
        } catch (error: Throwable) {
            // The bitmap is recycled on failure so that it is never leaked.
            bitmap.recycle()
            throw error
        }
    }

    fun paper(page: PDPage): PaperSize {
        val box = page.cropBox
        val scale = page.userUnit
        // A quarter-turn rotation swaps the sides, so a 612×792 crop box rotated 90 yields
        // 792×612, multiplied by userUnit.
        val rotated = page.rotation == 90 || page.rotation == 270
        val width = (if (rotated) box.height else box.width) * scale
        val height = (if (rotated) box.width else box.height) * scale
        require(
            width.isFinite() && height.isFinite() && width > 0 && height > 0,
        )
        return PaperSize(width, height)
    }

    fun canvasSize(paper: PaperSize): IntSize {
        // The scale is the smallest of a fixed 4.1667, the per-edge cap and the pixel-count cap; a
        // 612×792 page gets 4.1667, giving 2550×3300.
        val scale =
            minOf(
                4.166666666666667,
                MaximumCanvasEdge.toDouble() / max(paper.width, paper.height),
                sqrt(MaximumCanvasPixels / (paper.width.toDouble() * paper.height)),
            )
        val width = (paper.width * scale).roundToInt().coerceIn(2, MaximumCanvasEdge)
        val height =
            (paper.height * scale).roundToInt().coerceIn(
                2,
                min(MaximumCanvasEdge, MaximumCanvasPixels / width),
            )
        return IntSize(width, height)
    }

    fun encode(document: PDDocument): ByteArray =
        ByteArrayOutputStream()
            .use { output ->
                document.save(output)
                output.toByteArray()
            }.also { require(it.size <= MaximumPdfLength) }

    // Splits the first page into an image layer and a vector path layer when its content stream allows it.
    fun splitLayers(
        document: PDDocument,
        original: ByteArray,
    ): List<PdfLayer>? {
        val page = document.getPage(0)
        // Pages with annotations are never split.
        if (page.annotations.isNotEmpty()) return null
        val parser = PDFStreamParser(page)
        parser.parse()
        val image = ArrayList<Any>()
        val paths = ArrayList<Any>()
        // Operands wait here until their operator arrives and then follow it into whichever layer
        // receives it.
        val pending = ArrayList<Any>()
        var sawImage = false
        var sawPath = false
        for (token in parser.tokens) {
            if (token !is Operator) {
                pending += token
                continue
            }
            when (token.name) {
                "Do" -> {
                    val name = pending.lastOrNull() as? COSName ?: return null
                    // Only named image XObjects qualify; an image drawn after any path aborts,
                    // because stacking it under the path layer would change the draw order.
                    if (page.resources?.getXObject(name) !is PDImageXObject || sawPath) return null
                    image.addAll(pending)
                    image += token
                    sawImage = true
                }
                "BI" -> {
                    if (sawPath) return null
                    image += token
                    sawImage = true
                }
                in PathPaint -> {
                    // The image layer still ends the path, just without painting it.
                    image += Operator.getOperator("n")
                    // Painting operators and their operands go only to the path layer.
                    paths.addAll(pending)
                    paths += token
                    sawPath = true
                }
                "BT", "sh", "BDC" -> return null
                else -> {
                    // Other operators, such as state, transforms, clipping and path construction,
                    // go to both layers so each draws in the same coordinate state.
                    image.addAll(pending)
                    paths.addAll(pending)
                    image += token
                    paths += token
                }
            }
            pending.clear()
        }
        if (!sawPath && !sawImage) return null
        // A page holding only images or only paths is returned unchanged as one layer.
        if (!sawPath || !sawImage) return listOf(PdfLayer(original, if (sawImage) PdfLayerRole.Image else PdfLayerRole.Paths))

        // writeLayer replaces the shared page's contents, so each encode captures the state
        // current at that call; afterwards the document holds the path contents.
        val imageLayer = PdfLayer(writeLayer(document, page, image), PdfLayerRole.Image)
        val pathLayer = PdfLayer(writeLayer(document, page, paths), PdfLayerRole.Paths)
        // If the recombined render differs, null is returned.
        return listOf(imageLayer, pathLayer).takeIf {
            matches(original, imageLayer.bytes, pathLayer.bytes)
        }
    }

    private fun writeLayer(
        document: PDDocument,
        page: PDPage,
        tokens: List<Any>,
    ): ByteArray {
        val stream = PDStream(document)
        stream.createOutputStream(COSName.FLATE_DECODE).use { output ->
            ContentStreamWriter(output).writeTokens(tokens)
        }
        page.setContents(stream)
        return encode(document)
    }

    /**
     * A 320-pixel edge is used only for comparison.
     */
    private fun renderPreview(bytes: ByteArray): Bitmap =
        open(bytes).use { renderer ->
            renderer.openPage(0).use { page -> page.render(320, Color.TRANSPARENT) }
        }

    // Checks that the path layer drawn over the image layer reproduces the original page.
    private fun matches(
        original: ByteArray,
        imageBytes: ByteArray,
        pathBytes: ByteArray,
    ): Boolean {
        val expected = renderPreview(original)
        val imageLayer = renderPreview(imageBytes)
        val pathLayer = renderPreview(pathBytes)
        try {
            // The path render is drawn over the image render with a default Paint.
            Canvas(imageLayer).drawBitmap(pathLayer, 0f, 0f, Paint())
            val expectedPixels = IntArray(expected.width * expected.height)
            val actualPixels = IntArray(expectedPixels.size)
            expected.getPixels(expectedPixels, 0, expected.width, 0, 0, expected.width, expected.height)
            imageLayer.getPixels(actualPixels, 0, expected.width, 0, 0, expected.width, imageLayer.height)
            // Shifts 0, 8, 16 and 24 check blue, green, red and alpha; for example, 0xFF102030
            // against 0xFF102333 differs by 3 in two channels and still matches.
            return expectedPixels.indices.all { index ->
                val left = expectedPixels[index]
                val right = actualPixels[index]
                (0..24 step 8).all { shift ->
                    abs(((left ushr shift) and 0xff) - ((right ushr shift) and 0xff)) <= MaximumMatchDifference
                }
            }
        } finally {
            // All three bitmaps are recycled whether the comparison returns or throws.
            expected.recycle()
            imageLayer.recycle()
            pathLayer.recycle()
        }
    }
}
