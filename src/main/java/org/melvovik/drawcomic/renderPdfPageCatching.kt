/*
 * Any exception from renderPdfPage comes back as a failed Result instead of propagating.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import java.io.File

fun renderPdfPageCatching(file: File, index: Int): Result<Bitmap> = runCatching {
    renderPdfPage(file, index)
}
