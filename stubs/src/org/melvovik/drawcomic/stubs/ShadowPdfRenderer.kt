// Stand-in for the framework's PdfRenderer, whose native PDF engine doesn't run under Robolectric
// (stubs/README.md): a Robolectric shadow that reads the document and draws its pages with
// pdfbox-android. Only the members the app calls.
package org.melvovik.drawcomic.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.FileInputStream
import kotlin.math.roundToInt
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var renderer: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    private lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // Read through the descriptor: its file may already be deleted. It stays open until close.
        document = PDDocument.load(FileInputStream(input.fileDescriptor).readBytes())
        this.input = input
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, renderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() {
        document.close()
        input.close()
    }

    /** A page in points, as the page's crop box shows it (turned by its rotation). */
    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var document: PDDocument
        private var index = 0
        private var width = 0
        private var height = 0

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            document = Shadow.extract<ShadowPdfRenderer>(renderer).document
            this.index = index
            val page = document.getPage(index)
            val box = page.cropBox
            val turned = page.rotation == 90 || page.rotation == 270
            width = (if (turned) box.height else box.width).roundToInt()
            height = (if (turned) box.width else box.height).roundToInt()
        }

        @Implementation
        protected fun getWidth(): Int = width

        @Implementation
        protected fun getHeight(): Int = height

        /** Draws over the bitmap's pixels inside the clip; without a transform the page fills the clip. */
        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            val clip = destClip ?: Rect(0, 0, destination.width, destination.height)
            val canvas = Canvas(destination)
            canvas.clipRect(clip)
            canvas.concat(
                transform ?: Matrix().apply {
                    setScale(clip.width().toFloat() / width, clip.height().toFloat() / height)
                    postTranslate(clip.left.toFloat(), clip.top.toFloat())
                },
            )
            // pdfbox fills the page with the paint first: a clear one keeps the pixels under it.
            PDFRenderer(document).renderPageToGraphics(index, Paint().apply { color = Color.TRANSPARENT }, canvas)
        }

        @Implementation
        protected fun close() {
        }
    }
}
