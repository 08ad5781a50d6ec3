/*
 * Turns a drawing snapshot into one of three artifacts, a streamed PNG, a PDF holding one raster
 * image, or a layered vector PDF, and builds preview bitmaps from the same paths. For PNG,
 * `raster` paints the drawing in horizontal strips and hands each RGBA row to `writePng`, which
 * deflates the rows into chunks as they come. For raster PDF, the same rows are packed to RGB and
 * deflated into a temporary file beside the target, which PDFBox then wraps as one full-page
 * image. For vector PDF, `vector` draws a white page and the reference, then imports each layer
 * through `insertForm`. Cancellation checks and progress callbacks are passed down from the
 * suspend entry points, and temporary files are deleted in `finally` blocks.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import androidx.core.graphics.createBitmap
import com.tom_roush.harmony.awt.geom.AffineTransform
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.multipdf.LayerUtility
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import com.tom_roush.pdfbox.util.Matrix
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.melvovik.drawcomic.PdfPageLayers
import org.melvovik.drawcomic.PdfPageLayers.render

/** Streams the completed artwork artifact without ever retaining a whole PNG in the Java heap. */
object ArtworkExporter {
    /**
     * Page size comes from the snapshot, or else from the pixel size scaled by 0.24; for example,
     * a 1000 by 1500 drawing gives 240 by 360.
     */
    fun paper(drawing: DrawingDocumentSnapshot): PaperSize =
        drawing.paper ?: PaperSize(drawing.width * 0.24f, drawing.height * 0.24f)

    suspend fun preview(
        cacheDir: File,
        settings: ArtworkOutput,
        drawing: DrawingDocumentSnapshot,
        reference: Bitmap?,
        opacity: Float,
        website: String?,
    ): Bitmap {
        // The context is captured here so its `ensureActive` can be passed as a plain callback
        // into non-suspending painting code.
        val context = coroutineContext
        context.ensureActive()
        if (!settings.isVectorPdf) {
            // Raster previews get the same strip painter as export, but the whole image is one
            // bitmap sized from a fixed edge argument of 1000, painted from row 0.
            val (width, height) = CanvasImageRenderer.dimensions(drawing, 1000)
            val output = createBitmap(width, height)
            try {
                PdfRasterPainter(width, height, drawing).use { painter ->
                    CanvasImageRenderer.paintStrip(
                        output,
                        ArtworkPainter(drawing, painter::draw),
                        reference.takeIf { settings.includeReference },
                        opacity,
                        width,
                        height,
                        0,
                        transparent = settings.isPng && settings.transparent,
                        qr = website.takeIf { settings.isPng }?.let {
                            // The QR code is built only for PNG output, matching `write`, where
                            // only the PNG path passes the website into `raster`.
                            ArtworkQrCode(it, width, height)
                        },
                        check = context::ensureActive,
                    )
                }
                // On success the caller owns the bitmap and must recycle it; only the failure path
                // below recycles it here.
                return output
            } catch (error: Throwable) {
                output.recycle()
                throw error
            }
        }
        // Vector previews are made by writing a real PDF into the cache directory and rendering
        // its first page, so the preview goes through the same output code as export.
        val preview = File.createTempFile("export-preview-", ".pdf", cacheDir)
        try {
            // The website is passed as null, so a preview made this way never includes the share
            // link.
            write(
                preview,
                settings,
                drawing,
                reference,
                opacity,
                null,
            )
            // Cancellation is checked between the write and the render, so a cancelled preview
            // skips the costly render.
            context.ensureActive()
            return PdfPageLayers.open(preview).use { document ->
                document.openPage(0).use { page ->
                    page.render(1000, -1, paper(drawing))
                }
            }
        } finally {
            // The temporary PDF is deleted whether rendering succeeds, fails or is cancelled.
            preview.delete()
        }
    }

    suspend fun write(
        target: File,
        settings: ArtworkOutput,
        drawing: DrawingDocumentSnapshot,
        reference: Bitmap?,
        opacity: Float,
        website: String?,
        progress: (Float) -> Unit = {},
    ) {
        val context = coroutineContext
        // The reference is dropped here unless the settings include it, so every branch below
        // receives null in that case.
        val reference = reference.takeIf { settings.includeReference }
        if (settings.isPng) {
            val (width, height) = CanvasImageRenderer.dimensions(drawing, settings.edge(drawing))
            // The whole PNG is produced row by row into this buffered stream; only one strip
            // bitmap and two row buffers exist at any time.
            BufferedOutputStream(target.outputStream(), DEFAULT_BUFFER_SIZE).use { output ->
                writePng(
                    output,
                    width,
                    height,
                ) { row ->
                    raster(
                        drawing,
                        reference,
                        opacity,
                        width,
                        height,
                        settings.transparent,
                        website,
                        context::ensureActive,
                        progress,
                        row,
                    )
                }
            }
            // Returning here keeps the PNG settings out of the PDF branches below.
            return
        }
        if (!settings.isVectorPdf) {
            val (width, height) = CanvasImageRenderer.dimensions(drawing, settings.edge(drawing))
            // When `target.parentFile` is null, `createTempFile` falls back to the default
            // temporary directory.
            val temporaryPixels = File.createTempFile(
                "pdf-pixels-",
                ".deflate",
                target.parentFile,
            )
            try {
                // The raw pixels are deflated to disk first because PDFBox needs the finished
                // compressed stream to build the image object.
                BufferedOutputStream(temporaryPixels.outputStream(), DEFAULT_BUFFER_SIZE).use { compressed ->
                    compress(compressed) { pixels ->
                        raster(
                            drawing,
                            reference,
                            opacity,
                            width,
                            height,
                            transparentOutsideArtwork = false,
                            shareLink = null,
                            context::ensureActive,
                            progress,
                        ) { rows ->
                            // Pack RGBA rows down to RGB in place.
                            for (index in 0 until width) {
                                // Packing in place is safe because the output offset never exceeds
                                // the source offset and indices ascend; for index 1, bytes 4 to 6
                                // move to 3 to 5, and those bytes are already read.
                                val source = index * 4
                                val output = index * 3
                                rows[output] = rows[source]
                                rows[output + 1] = rows[source + 1]
                                rows[output + 2] = rows[source + 2]
                            }
                            // Only the first width times 3 bytes are written; the tail of the
                            // reused buffer still holds old RGBA data and is ignored.
                            pixels.write(rows, 0, width * 3)
                        }
                    }
                }
                // Cancellation is checked after the costly raster pass and before the PDF is
                // built.
                context.ensureActive()
                PDDocument(PdfPageLayers.diskMemory()).use { document ->
                    val paper = paper(drawing)
                    val page = PDPage(PDRectangle(paper.width, paper.height))
                    document.addPage(page)
                    // The deflated bytes become the image stream as they are, with Flate filter, 8
                    // bits per component and DeviceRGB, so they must stay tightly packed RGB rows
                    // with no per-row prefix.
                    val image = BufferedInputStream(temporaryPixels.inputStream(), DEFAULT_BUFFER_SIZE).use { input ->
                        PDImageXObject(
                            document,
                            input,
                            COSName.FLATE_DECODE,
                            width,
                            height,
                            8,
                            PDDeviceRGB.INSTANCE,
                        )
                    }
                    // Interpolation is turned off, which asks viewers not to smooth pixels when
                    // the image is scaled to the page.
                    image.interpolate = false
                    PDPageContentStream(document, page).use { canvas ->
                        canvas.drawImage(image, 0f, 0f, paper.width, paper.height)
                    }
                    document.save(target)
                }
            } finally {
                // The intermediate file is deleted even if the save fails; by this point the saved
                // document has already read it.
                temporaryPixels.delete()
            }
            return
        }
        vector(
            target,
            drawing,
            reference,
            opacity,
            context::ensureActive,
            progress,
        )
    }

    /**
     * The deflater is created here so it can be ended in `finally`; a stream built with a
     * caller-supplied deflater leaves that deflater open when the stream closes.
     */
    private fun compress(output: OutputStream, action: (DeflaterOutputStream) -> Unit) {
        val deflater = Deflater(Deflater.BEST_SPEED)
        try {
            DeflaterOutputStream(output, deflater, 64 * 1024).also { stream ->
                action(stream)
                // `finish` writes the rest of the compressed data without closing `output`, which
                // stays owned by the caller's `use` block.
                stream.finish()
            }
        } finally {
            deflater.end()
        }
    }

    private fun writePng(
        output: OutputStream,
        width: Int,
        height: Int,
        writeRows: ((ByteArray) -> Unit) -> Unit,
    ) {
        val data = DataOutputStream(output)
        // These fixed signature bytes must come first, before any chunk.
        data.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        // The header fields after width and height mean 8-bit depth, colour type 6 (RGBA),
        // standard compression, standard filtering and no interlacing, which matches the 4-byte
        // RGBA rows from `raster`.
        val header = ByteBuffer.allocate(13).putInt(width).putInt(height)
            .put(8).put(6).put(0).put(0).put(0).array()
        writePngChunk(data, "IHDR", header)
        writePngChunk(data, "sRGB", byteArrayOf(0))
        // The adapter turns every write from the deflater into its own IDAT chunk, so compressed
        // data is streamed out and never collected in memory.
        val chunkedOutput = object : OutputStream() {
            override fun write(byte: Int) = writePngChunk(data, "IDAT", byteArrayOf(byte.toByte()))
            override fun write(bytes: ByteArray, offset: Int, count: Int) =
                writePngChunk(data, "IDAT", bytes, offset, count)
        }
        val deflater = Deflater(Deflater.BEST_SPEED)
        try {
            DeflaterOutputStream(chunkedOutput, deflater, 64 * 1024).also { pixels ->
                writeRows { rows ->
                    pixels.write(0)
                    pixels.write(rows)
                }
                // All compressed data must be flushed into IDAT chunks before IEND is written
                // below.
                pixels.finish()
            }
        } finally {
            deflater.end()
        }
        writePngChunk(data, "IEND", ByteArray(0))
        // Only flushed, not closed; the caller's `use` closes the underlying file stream.
        data.flush()
    }

    private fun writePngChunk(
        output: DataOutputStream,
        type: String,
        bytes: ByteArray,
        offset: Int = 0,
        length: Int = bytes.size,
    ) {
        val name = type.encodeToByteArray()
        // The CRC covers the chunk type and data but not the length field, as in the PNG format.
        val checksum = CRC32().apply {
            update(name)
            update(bytes, offset, length)
        }
        output.writeInt(length)
        output.write(name)
        output.write(bytes, offset, length)
        // The CRC is a 32-bit value held in a Long; `toInt` keeps those low 32 bits for
        // `writeInt`.
        output.writeInt(checksum.value.toInt())
    }

    private fun raster(
        drawing: DrawingDocumentSnapshot,
        reference: Bitmap?,
        opacity: Float,
        width: Int,
        height: Int,
        transparentOutsideArtwork: Boolean,
        shareLink: String?,
        checkActive: () -> Unit,
        progress: (Float) -> Unit,
        writeRow: (ByteArray) -> Unit,
    ) {
        val qrCode = shareLink?.let { ArtworkQrCode(it, width, height) }
        val target = 1_000_000
        // Strips hold about a million pixels, limited to 16 to 256 rows; width 2000 gives 500, cut
        // to 256, and width 10000 gives 100.
        val rowsPerStrip = (target / width).coerceIn(16, 256)
        // Both buffers are reused for every row, so `writeRow` must use the bytes before it
        // returns.
        val pixels = IntArray(width)
        val rows = ByteArray(width * 4)
        PdfRasterPainter(width, height, drawing).use { pdfPainter ->
            val artwork = ArtworkPainter(drawing, pdfPainter::draw)
            for (top in 0 until height step rowsPerStrip) {
                checkActive()
                val visibleRows = minOf(rowsPerStrip, height - top)
                // Paint up to two extra rows above and below the strip.
                val before = minOf(top, 2)
                // With height 600 and 250-row strips, the strip at 500 has 100 visible rows,
                // `before` 2 and `after` 0, so a 102-row bitmap is painted from row 498.
                val after = minOf(height - top - visibleRows, 2)
                val strip = createBitmap(width, visibleRows + before + after)
                try {
                    CanvasImageRenderer.paintStrip(
                        strip,
                        artwork,
                        reference,
                        opacity,
                        width,
                        height,
                        top - before,
                        transparentOutsideArtwork,
                        qrCode,
                        checkActive,
                    )
                    repeat(visibleRows) { visibleRow ->
                        strip.getPixels(pixels, 0, width, 0, visibleRow + before, width, 1)
                        for (index in pixels.indices) {
                            val color = pixels[index]
                            val output = index * 4
                            // Android's packed ARGB int is split into R, G, B, A byte order, which
                            // is the RGBA layout both callers expect.
                            rows[output] = (color ushr 16).toByte()
                            rows[output + 1] = (color ushr 8).toByte()
                            rows[output + 2] = color.toByte()
                            rows[output + 3] = (color ushr 24).toByte()
                        }
                        writeRow(rows)
                    }
                } finally {
                    strip.recycle()
                }
                // Progress reaches exactly 1 after the last strip, because `top + visibleRows`
                // then equals height.
                progress((top + visibleRows).toFloat() / height)
            }
        }
    }

    private fun vector(
        target: File,
        drawing: DrawingDocumentSnapshot,
        reference: Bitmap?,
        opacity: Float,
        checkActive: () -> Unit,
        progress: (Float) -> Unit,
    ) {
        val paper = paper(drawing)
        PDDocument(PdfPageLayers.diskMemory()).use { document ->
            val page = PDPage(PDRectangle(paper.width, paper.height))
            document.addPage(page)
            PDPageContentStream(document, page).use { canvas ->
                canvas.setNonStrokingColor(1f, 1f, 1f)
                canvas.addRect(0f, 0f, paper.width, paper.height)
                canvas.fill()
                if (reference != null && opacity > 0f) {
                    // PDF coordinates rise from the bottom, so the frame's bottom edge is turned
                    // into a y offset from the page bottom.
                    val frame = referenceAspectFit(reference, paper.width, paper.height)
                    canvas.saveGraphicsState()
                    // Constant alpha from the graphics state makes the reference image drawn next
                    // translucent, and restoring the state afterwards keeps the layers from
                    // inheriting it.
                    canvas.setGraphicsStateParameters(
                        PDExtendedGraphicsState().also {
                            it.setNonStrokingAlphaConstant(opacity)
                        },
                    )
                    canvas.drawImage(
                        LosslessFactory.createFromImage(document, reference),
                        frame.left,
                        paper.height - frame.bottom,
                        frame.width(),
                        frame.height(),
                    )
                    canvas.restoreGraphicsState()
                }
                drawing.layers.forEachIndexed { index, layer ->
                    checkActive()
                    // Hidden, fully transparent or empty layers are skipped, but progress below
                    // still counts them.
                    if (layer.visible && layer.opacity > 0f && layer.hasContent) {
                        canvas.saveGraphicsState()
                        canvas.setGraphicsStateParameters(
                            PDExtendedGraphicsState().also { state ->
                                state.setNonStrokingAlphaConstant(layer.opacity)
                                // Both fill and stroke alpha are set, so imported forms and stroke
                                // pages drawn in this layer are all faded by its opacity.
                                state.setStrokingAlphaConstant(layer.opacity)
                            },
                        )
                        layer.pdf?.let { exportedLayer ->
                            PDDocument.load(
                                exportedLayer.bytes.inputStream(),
                                PdfPageLayers.diskMemory(),
                            ).use { layerDocument ->
                                if (layerDocument.getPage(0).annotations.isEmpty()) {
                                    // A page with no annotations is imported as a vector form,
                                    // which keeps its content resolution independent.
                                    insertForm(document, canvas, layerDocument, paper, true)
                                } else {
                                    // Pages with annotations are flattened to an image.
                                    PdfPageLayers.open(exportedLayer.bytes).use { renderer ->
                                        renderer.openPage(0).use { page ->
                                            val frame = page.render(4096, 0)
                                            try {
                                                canvas.drawImage(
                                                    LosslessFactory.createFromImage(document, frame),
                                                    0f,
                                                    0f,
                                                    paper.width,
                                                    paper.height,
                                                )
                                            } finally {
                                                frame.recycle()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (layer.strokes.isNotEmpty()) {
                            val ink = File.createTempFile(
                                "pdf-ink-",
                                ".pdf",
                                target.parentFile,
                            )
                            try {
                                // Inside this block `document` is the Android `PdfDocument`; from
                                // the load below onward the name again means the PDFBox document.
                                PdfDocument().also { document ->
                                    try {
                                        // The ink page uses the drawing's pixel size, and
                                        // `insertForm` later scales it to the paper size.
                                        val inkPage = document.startPage(
                                            PdfDocument.PageInfo.Builder(
                                                drawing.width,
                                                drawing.height,
                                                1,
                                            ).create(),
                                        )
                                        try {
                                            VectorInk().draw(
                                                inkPage.canvas,
                                                layer.strokes,
                                                checkActive,
                                            )
                                        } finally {
                                            // The page is finished even if drawing fails, so the
                                            // document can still be closed.
                                            document.finishPage(inkPage)
                                        }
                                        // Android writes the strokes to a temporary PDF, which
                                        // PDFBox then loads so it can be placed as a form.
                                        ink.outputStream().use(document::writeTo)
                                    } finally {
                                        document.close()
                                    }
                                }
                                PDDocument.load(ink, PdfPageLayers.diskMemory()).use { inkDocument ->
                                    insertForm(document, canvas, inkDocument, paper, true)
                                }
                            } finally {
                                ink.delete()
                            }
                        }
                        // Restoring here drops this layer's alpha before the next layer sets its
                        // own.
                        canvas.restoreGraphicsState()
                    }
                    progress((index + 1f) / drawing.layers.size)
                }
            }
            // Cancellation is checked one last time before the save writes the target.
            checkActive()
            document.save(target)
        }
    }


    private fun insertForm(
        document: PDDocument,
        canvas: PDPageContentStream,
        source: PDDocument,
        paper: PaperSize,
        isolate: Boolean,
    ) {
        val sourcePage = source.getPage(0)
        // Give the source page an empty resources dictionary if it has none.
        if (sourcePage.resources == null) sourcePage.resources = PDResources()
        val form = LayerUtility(document).importPageAsForm(source, 0).also {
            // The form matrix is reset to identity, so placement comes only from the canvas
            // transform set below.
            it.setMatrix(AffineTransform())
            // An isolated transparency group makes the form's contents composite together first,
            // so the layer alpha is applied once to the result and not to each overlapping mark;
            // an existing group is left unchanged.
            if (isolate && !it.cosObject.containsKey(COSName.GROUP)) {
                val group = COSDictionary().also { dictionary ->
                    dictionary.setItem(COSName.S, COSName.TRANSPARENCY)
                    dictionary.setBoolean(COSName.I, true)
                }
                it.cosObject.setItem(COSName.GROUP, group)
            }
        }
        val crop = sourcePage.cropBox
        val rotation = sourcePage.rotation
        val rotated = rotation == 90 || rotation == 270
        // For 90 and 270 degree rotation the crop sides are swapped, because the page is shown
        // turned on its side.
        val scaleX = paper.width / if (rotated) crop.height else crop.width
        val scaleY = paper.height / if (rotated) crop.width else crop.height
        canvas.saveGraphicsState()
        canvas.transform(
            when (rotation) {
                90 -> Matrix(
                    0f,
                    -scaleY,
                    scaleX,
                    0f,
                    -crop.lowerLeftY * scaleX,
                    crop.upperRightX * scaleY,
                )

                180 -> Matrix(
                    -scaleX,
                    0f,
                    0f,
                    -scaleY,
                    crop.upperRightX * scaleX,
                    crop.upperRightY * scaleY,
                )

                270 -> Matrix(
                    0f,
                    scaleY,
                    -scaleX,
                    0f,
                    crop.upperRightY * scaleX,
                    -crop.lowerLeftX * scaleY,
                )

                else -> Matrix(
                    scaleX,
                    0f,
                    0f,
                    scaleY,
                    -crop.lowerLeftX * scaleX,
                    -crop.lowerLeftY * scaleY,
                )
            },
        )
        canvas.drawForm(form)
        // Restoring drops this form's transform, so the next form starts from the layer's
        // untransformed state.
        canvas.restoreGraphicsState()
    }
}
