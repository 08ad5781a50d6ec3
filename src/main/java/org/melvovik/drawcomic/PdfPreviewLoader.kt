/*
 * Sets the produced Compose state to the page's preview bitmap as a success, or to any thrown
 * exception as a failure.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import java.util.concurrent.CancellationException
import kotlin.Result

internal suspend fun ProduceStateScope<Result<Bitmap>?>.loadPreview(source: PdfImportSource, page: Int) {
    try {
        value = Result.success(source.preview(page))
    } catch (e: CancellationException) {
        // Rethrown with value left unchanged, so cancellation ends the producer instead of being
        // stored as a failure.
        throw e
    } catch (e: Exception) {
        value = Result.failure(e)
    }
}
