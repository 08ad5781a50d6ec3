package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap

import org.melvovik.drawcomic.data.traceImages
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate

internal suspend fun selectTemplateArtwork(
    bitmap: Bitmap?,
    context: Context?,
    template: TraceTemplate,
    configuration: TraceDrawingKitConfiguration,
): ArtworkReference {
    // Without a bitmap from the caller, the original image has to be loaded first.
    val original = bitmap ?: requireNotNull(traceImages.loadOriginalImage(context!!, template, configuration))
    // Context is dereferenced here even when a bitmap was passed, so a null context always throws,
    // whichever branch supplied the original.
    return traceImages.originalReference(
        context!!,
        template,
        configuration,
        original,
    )
}
