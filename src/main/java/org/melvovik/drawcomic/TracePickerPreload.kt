package org.melvovik.drawcomic

import android.content.Context

import org.melvovik.drawcomic.data.TraceImageSize
import org.melvovik.drawcomic.data.traceImages
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate

// Loads the images of the first templates so they are ready when the picker shows them.
internal suspend fun preloadTraceImages(
    filteredTemplates: List<TraceTemplate>,
    context: Context,
    configuration: TraceDrawingKitConfiguration
) {
    // Only the first 24 templates are loaded, one after another; a shorter list loads all of them.
    filteredTemplates.take(24).forEach { template ->
        traceImages.load(context, template, configuration, TraceImageSize.Thumbnail)
    }
}
