/*
 * Waits 250 ms, then asks traceImages to prefetch atlas pages around index in the given direction.
 */
package org.melvovik.drawcomic

import android.content.Context
import kotlinx.coroutines.delay
import org.melvovik.drawcomic.data.traceImages
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate

suspend fun prefetchAtlasPagesAfterDelay(
    context: Context,
    pages: List<TraceTemplate>,
    configuration: TraceDrawingKitConfiguration,
    index: Int,
    direction: Int,
    isProUnlocked: Boolean,
) {
    // The delay is cancellable, so cancelling within 250 ms skips the prefetch.
    delay(250)
    traceImages.prefetchPages(context, pages, configuration, index, direction, isProUnlocked)
}
