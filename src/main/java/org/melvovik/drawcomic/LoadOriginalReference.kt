/*
 * Builds the artwork reference for the original image from a template, kit configuration and
 * bitmap by passing them to traceImages.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import org.melvovik.drawcomic.data.traceImages
import org.melvovik.drawcomic.model.TraceDrawingKitConfiguration
import org.melvovik.drawcomic.model.TraceTemplate

internal fun loadOriginalReference(
    context: Context?,
    template: TraceTemplate,
    configuration: TraceDrawingKitConfiguration,
    original: Bitmap,
): ArtworkReference = traceImages.originalReference(
    context!!,
    template,
    configuration,
    original,
)
