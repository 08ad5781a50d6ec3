// Stand-in for the framework's PdfDocument, whose native PDF writer doesn't run under Robolectric
// (stubs/README.md): a plain one, a Robolectric shadow. Each page's Canvas draws into a bitmap of the
// page's size, and writeTo writes those bitmaps as the pages of a PDF with pdfbox-android, so its
// pages are raster, not vector. Only the members the app calls.
package org.melvovik.drawcomic.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Bitmap>()

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        pages += bitmap
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
    }

    /** One PDF page a bitmap, in points as many as the bitmap has pixels. */
    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { document ->
            for (bitmap in pages) {
                val width = bitmap.width.toFloat()
                val height = bitmap.height.toFloat()
                val page = PDPage(PDRectangle(width, height)).also(document::addPage)
                PDPageContentStream(document, page).use { content ->
                    content.drawImage(LosslessFactory.createFromImage(document, bitmap), 0f, 0f, width, height)
                }
            }
            document.save(out)
        }
    }
}
