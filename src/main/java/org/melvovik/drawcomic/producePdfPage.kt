/*
 * Renders one PDF page on the IO dispatcher and publishes the Result as the produceState value,
 * which stays null until rendering finishes.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<Result<Bitmap>?>.producePdfPage(file: File, index: Int) {
    value = withContext(Dispatchers.IO) { renderPdfPageCatching(file = file, index = index) }
}
