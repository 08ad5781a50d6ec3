/*
 * Loads thumbnail-size cover images for at most the first eight series, one at a time in list
 * order; a shorter list loads every cover, and an empty list loads nothing.
 */
package org.melvovik.drawcomic

import android.content.Context

import org.melvovik.drawcomic.data.TraceImageSize
import org.melvovik.drawcomic.data.traceImages
import org.melvovik.drawcomic.data.TraceLibrarySeriesSummary
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration

internal suspend fun loadLibraryCovers(
    series: List<TraceLibrarySeriesSummary>,
    context: Context,
    configuration: TraceDrawingKitConfiguration,
) {
    series.take(8).forEach { summary ->
        traceImages.load(
            context,
            traceLibraryCoverTemplate(summary),
            configuration,
            TraceImageSize.Thumbnail,
        )
    }
}
