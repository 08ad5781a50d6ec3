/*
 * Loads thumbnail-size images for at most the first 24 page templates, one at a time in list
 * order; shorter lists load in full, and an empty list loads nothing.
 */
package org.melvovik.drawcomic

import android.content.Context

import org.melvovik.drawcomic.data.TraceImageSize
import org.melvovik.drawcomic.data.traceImages
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate

internal suspend fun loadPageCovers(
    pageTemplates: List<TraceTemplate>,
    context: Context,
    configuration: TraceDrawingKitConfiguration,
) {
    pageTemplates.take(24).forEach { template ->
        traceImages.load(
            context,
            template,
            configuration,
            TraceImageSize.Thumbnail,
        )
    }
}
